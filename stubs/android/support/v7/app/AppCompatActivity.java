/*
 * Stand-in for appcompat-v7's AppCompatActivity (not served here): only the part that gives the
 * fragments an options menu whose items implement SupportMenuItem and carry the action provider
 * named by a menu item's app:actionProviderClass, so that MenuItemCompat.getActionProvider
 * returns it.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.support.v4.app.FragmentActivity;
import android.support.v4.internal.view.SupportMenuItem;
import android.support.v4.view.ActionProvider;
import android.view.InflateException;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;

import org.xmlpull.v1.XmlPullParser;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

public class AppCompatActivity extends FragmentActivity {

	private final Map<Integer, ActionProvider> actionProviders = new HashMap<Integer, ActionProvider>();

	@Override
	public boolean onCreatePanelMenu(int featureId, Menu menu) {
		return super.onCreatePanelMenu(featureId, featureId == Window.FEATURE_OPTIONS_PANEL ? supportMenu(menu) : menu);
	}

	@Override
	public MenuInflater getMenuInflater() {
		// Unlike appcompat, whose inflater builds each action provider while it inflates the menu,
		// this one lets the platform inflate first and then rereads the menu XML, taking an
		// actionProviderClass attribute in any namespace, keyed by the item's android:id.
		return new MenuInflater(this) {
			@Override
			public void inflate(int menuRes, Menu menu) {
				super.inflate(menuRes, menu);
				readActionProviders(menuRes);
			}
		};
	}

	private void readActionProviders(int menuRes) {
		XmlResourceParser parser = getResources().getXml(menuRes);
		try {
			for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
				for (int i = 0; type == XmlPullParser.START_TAG && i < parser.getAttributeCount(); i++) {
					if ("actionProviderClass".equals(parser.getAttributeName(i))) {
						int itemId = parser.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "id", 0);
						Object provider = Class.forName(parser.getAttributeValue(i)).getConstructor(Context.class).newInstance(this);
						actionProviders.put(itemId, (ActionProvider) provider);
					}
				}
			}
		} catch (Exception e) {
			throw new InflateException("Error reading action providers of menu " + menuRes, e);
		} finally {
			parser.close();
		}
	}

	/** The menu as the fragments see it: every item it hands out is a SupportMenuItem. */
	private Menu supportMenu(final Menu menu) {
		return (Menu) Proxy.newProxyInstance(getClassLoader(), new Class<?>[]{Menu.class}, new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				Object result = method.invoke(menu, args);
				return result instanceof MenuItem ? supportMenuItem((MenuItem) result) : result;
			}
		});
	}

	private SupportMenuItem supportMenuItem(final MenuItem item) {
		return (SupportMenuItem) Proxy.newProxyInstance(getClassLoader(), new Class<?>[]{SupportMenuItem.class}, new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				if (method.getName().equals("getSupportActionProvider")) {
					return actionProviders.get(item.getItemId());
				}
				if (method.getName().equals("setSupportActionProvider")) {
					actionProviders.put(item.getItemId(), (ActionProvider) args[0]);
					return proxy;
				}
				Method target = method.getDeclaringClass() == Object.class ? method
						: MenuItem.class.getMethod(method.getName(), method.getParameterTypes());
				Object result = target.invoke(item, args);
				return result == item ? proxy : result;
			}
		});
	}
}

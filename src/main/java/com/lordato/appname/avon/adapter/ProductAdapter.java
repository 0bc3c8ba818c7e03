package com.lordato.appname.avon.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.lordato.appname.avon.LordaToApp;
import com.lordato.appname.avon.R;
import com.lordato.appname.avon.model.User;

import java.util.List;

/**
 * Checkbox list of products; toggling adds or removes the product's _id in the current user's
 * profile list and saves the user.
 */
public class ProductAdapter extends CursorAdapter {
    public ProductAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
    }

   

    public static class ProductViewHolder {
        public final CheckBox checkbox;

        public ProductViewHolder(View view) {
            checkbox = (CheckBox) view.findViewById(R.id.product_chkbx);
        }
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ProductViewHolder viewHolder = (ProductViewHolder) view.getTag();

        viewHolder.checkbox.setText(cursor.getString(cursor.getColumnIndex("productName")));
        // Initial check state comes from product_id being non-zero, while toggling edits the list
        // using _id.
        int val = cursor.getInt(cursor.getColumnIndex("product_id"));
        
        final int productId = cursor.getInt(cursor.getColumnIndex("_id"));

        // drop the listener of a recycled row before restoring the checked state
        viewHolder.checkbox.setOnCheckedChangeListener(null);
        viewHolder.checkbox.setChecked(val != 0);
        viewHolder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                User user = LordaToApp.getCurrentUser();
                
                if (user != null) {
                	
                    

                    List<Integer> profiles = user.getProfiles();
                    
                    Integer forRemoval = null;
                    
                    for(int i=0; i < profiles.size(); i++) {
                    	// Compares by value and keeps the stored Integer so remove(Object) deletes
                    	// that element rather than treating the id as an index.
                    	if (profiles.get(i) != null && profiles.get(i).intValue() == productId) {
                    		forRemoval =  profiles.get(i);
                    		break;
                    	}
                    }
                    
                    if (isChecked == true) {
                        // add the product, if it wasn't added already
                        if (forRemoval == null) {
                            // Avoids duplicate ids in the profile list.
                            profiles.add(productId);
                        }
                    } else {
                    	// If the id was not present, forRemoval is null and the list is left
                    	// unchanged.
                    	profiles.remove(forRemoval);
                    }
                    
                    
                    
                    user.setProfiles(profiles);
                    // Writes back the same list instance that was changed above.
                    LordaToApp.setCurrentUser(user);
                }
            }
        });
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.product_list_item, parent, false);

        ProductViewHolder viewHolder = new ProductViewHolder(view);

        view.setTag(viewHolder);
        return view;
    }
}

/*
 * Serves the app's SQLite tables through a content provider, turning each incoming uri into a
 * table through a UriMatcher built from AppContract. Queries, inserts, deletes and updates on
 * directory uris go straight to the matching table through AppDBHelper, and writes notify the
 * uri's observers; writes to userProduct also notify the productsByUser uri, since the joined
 * product list reads that table. The productsByUser/# uri takes its own path, getUserProducts,
 * which rewrites a shared static query builder with the user id from the uri and returns every
 * product left-joined with that user's rows. Only messages get a transactional bulk insert.
 */
package com.lordato.appname.avon.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class DataProvider extends ContentProvider {

    /**
     * Set from the uri on each productsByUser query and then concatenated into the join clause;
     * being static, it is shared by every provider instance in the process.
     */
    private static String currentUserId;

    /**
     * Shared by all calls; its table clause is replaced on every getUserProducts call, which is
     * synchronized so two calls cannot interleave between setting and querying.
     */
    private static final SQLiteQueryBuilder sProductByUserSelectionQueryBuilder = new SQLiteQueryBuilder();

    static{

        // Runs once at class load, before any uri has set currentUserId; queries never use this
        // clause because getUserProducts sets the tables again first.
        sProductByUserSelectionQueryBuilder.setTables(
                AppContract.ProductEntry.TABLE_NAME + " LEFT JOIN  ( select * from userProduct where user_id = " + currentUserId + " ) as userProduct ON product._id = userProduct.product_id"
        );
    }

    /**
     * Lists every product once, joined with the userProduct rows of the user whose id is the uri's
     * second path segment. Example: products 1, 2 and 3 with user 7 owning product 2 give three
     * rows, where only product 2's row has non-null userProduct columns. The caller's selection is
     * not used; projection and sortOrder pass through.
     */
    private synchronized Cursor getUserProducts(Uri uri,String[] projection, String sortOrder) {
        currentUserId = AppContract.UserProductEntry.getUserIdFromUri(uri);

        String selection = null;
        String[] selectionArgs = null;
        // Grouping on product._id keeps a single row per product even if the join finds more than
        // one match.
        String groupBy=AppContract.ProductEntry.TABLE_NAME+"."+AppContract.ProductEntry._ID;

        // The user id comes from a "productsByUser/#" uri, so it is always numeric
        sProductByUserSelectionQueryBuilder.setTables(
                AppContract.ProductEntry.TABLE_NAME + " LEFT JOIN  ( select * from userProduct where user_id = " + currentUserId + " ) as userProduct ON product._id = userProduct.product_id"
        );

        return sProductByUserSelectionQueryBuilder.query(mOpenHelper.getWritableDatabase(), projection, selection, selectionArgs, groupBy, null, sortOrder);
    }

    /**
     * Match codes: the hundreds pick the table and a trailing 1 marks a uri that ends in a row id.
     */
    private static final int MESSAGES = 100;
    private static final int USERS = 200;
    private static final int MESSAGE_ID = 101;
    private static final int USER_ID = 201;
    private static final int PRODUCTS = 300;
    private static final int PRODUCT_ID = 301;
    private static final int USER_PRODUCTS = 400;
    private static final int USER_PRODUCT_ID = 401;
    private static final int PRODUCTS_FOR_USER = 500;

    private static final UriMatcher sUriMatcher = buildUriMatcher();

    private static UriMatcher buildUriMatcher() {
        UriMatcher urimatching = new UriMatcher(UriMatcher.NO_MATCH);

        urimatching.addURI(AppContract.CONTENT_AUTHORITY, AppContract.PATH_MESSAGE, MESSAGES);
        urimatching.addURI(AppContract.CONTENT_AUTHORITY, AppContract.PATH_MESSAGE + "/#", MESSAGE_ID);

        urimatching.addURI(AppContract.CONTENT_AUTHORITY, AppContract.PATH_USER, USERS);
        urimatching.addURI(AppContract.CONTENT_AUTHORITY, AppContract.PATH_USER + "/#", USER_ID);

        urimatching.addURI(AppContract.CONTENT_AUTHORITY, AppContract.PATH_PRODUCT, PRODUCTS);
        urimatching.addURI(AppContract.CONTENT_AUTHORITY, AppContract.PATH_PRODUCT + "/#", PRODUCT_ID);

        urimatching.addURI(AppContract.CONTENT_AUTHORITY, AppContract.PATH_USER_PRODUCT, USER_PRODUCTS);
        urimatching.addURI(AppContract.CONTENT_AUTHORITY, AppContract.PATH_USER_PRODUCT + "/#", USER_PRODUCT_ID);

        // Only the id form is registered, so a bare productsByUser uri matches nothing.
        urimatching.addURI(AppContract.CONTENT_AUTHORITY, AppContract.PATH_PRODUCTS_FOR_USER + "/#", PRODUCTS_FOR_USER);

        return urimatching;
    }

    private AppDBHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        // Only constructs the helper; the database file is opened or created lazily on the first
        // getWritableDatabase call.
        mOpenHelper = new AppDBHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor retCursor = null;
        // Item and directory uris run the same table query, so rows are narrowed only by selection
        // and selectionArgs. A uri matching no code falls through with retCursor still null, which
        // is returned as is.
        switch (sUriMatcher.match(uri)) {
            case MESSAGE_ID:
                retCursor = mOpenHelper.getWritableDatabase().query(AppContract.MessageEntry.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case MESSAGES:
                retCursor = mOpenHelper.getWritableDatabase().query(AppContract.MessageEntry.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case USER_ID:
                retCursor = mOpenHelper.getWritableDatabase().query(AppContract.UserEntry.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case USERS:
                retCursor = mOpenHelper.getWritableDatabase().query(AppContract.UserEntry.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case PRODUCT_ID:
                retCursor = mOpenHelper.getWritableDatabase().query(AppContract.ProductEntry.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case PRODUCTS:
                retCursor = mOpenHelper.getWritableDatabase().query(AppContract.ProductEntry.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case USER_PRODUCTS:
                retCursor = mOpenHelper.getWritableDatabase().query(AppContract.UserProductEntry.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case USER_PRODUCT_ID:
                retCursor = mOpenHelper.getWritableDatabase().query(AppContract.UserProductEntry.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case PRODUCTS_FOR_USER:
                retCursor = getUserProducts(uri,projection,sortOrder);
                break;

        }
        if (retCursor != null) {
            // Ties the cursor to the requested uri, so a later notifyChange on it, or on
            // productsByUser for the joined list, lets observers requery.
            retCursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return retCursor;
    }

    @Override
    public String getType(Uri uri) {

        // Unlike query, an unmatched uri throws here instead of yielding null.
        final int match = sUriMatcher.match(uri);

        switch (match) {
            case MESSAGES:
                return AppContract.MessageEntry.CONTENT_TYPE;
            case MESSAGE_ID:
                return AppContract.MessageEntry.CONTENT_ITEM_TYPE;
            case USERS:
                return AppContract.UserEntry.CONTENT_TYPE;
            case USER_ID:
                return AppContract.UserEntry.CONTENT_ITEM_TYPE;
            case PRODUCTS:
                return AppContract.ProductEntry.CONTENT_TYPE;
            case PRODUCT_ID:
                return AppContract.ProductEntry.CONTENT_ITEM_TYPE;
            case USER_PRODUCTS:
                return AppContract.UserProductEntry.CONTENT_TYPE;
            case USER_PRODUCT_ID:
                return AppContract.UserProductEntry.CONTENT_ITEM_TYPE;
            case PRODUCTS_FOR_USER:
                return AppContract.ProductsForUserEntry.CONTENT_TYPE;

            default:
                throw new UnsupportedOperationException("Uknown Uri : " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final int match = sUriMatcher.match(uri);
        Uri returnUri;

        // Only directory uris are accepted; item uris and productsByUser reach default and throw.
        // SQLiteDatabase.insert returns -1 on failure, which the _id > 0 checks turn into
        // SQLException.
        switch (match) {
            case USER_PRODUCTS:
                long _id = db.insert(AppContract.UserProductEntry.TABLE_NAME, null, contentValues);
                if (_id > 0) {
                    returnUri = AppContract.UserProductEntry.buildUserProductUri(_id);

                    // The joined product list reads userProduct, so its observers must learn of
                    // this insert as well.
                    Uri productsForUserUri = AppContract.ProductsForUserEntry.CONTENT_URI;
                    getContext().getContentResolver().notifyChange(productsForUserUri,null);

                } else {
                    throw new SQLException("Failed to insert row into : " + uri);
                }
                break;
            case PRODUCTS:
                _id = db.insert(AppContract.ProductEntry.TABLE_NAME, null, contentValues);
                if (_id > 0) {
                    returnUri = AppContract.ProductEntry.buildProductUri(_id);
                } else {
                    throw new SQLException("Failed to insert row into : " + uri);
                }
                break;

            case USERS:
                _id = db.insert(AppContract.UserEntry.TABLE_NAME, null, contentValues);
                if (_id > 0) {
                    returnUri = AppContract.UserEntry.buildUserUri(_id);
                } else {
                    throw new SQLException("Failed to insert row into : " + uri);
                }
                break;

            case MESSAGES:
                _id = db.insert(AppContract.MessageEntry.TABLE_NAME, null, contentValues);
                if (_id > 0) {
                    returnUri = AppContract.MessageEntry.buildMessageUri(_id);
                } else {
                    throw new SQLException("Failed to insert row into : " + uri);
                }
                break;
            default:
                throw new UnsupportedOperationException("Uknown Uri : " + uri);
        }
        // Reached only on success, since every failing case throws before this line.
        getContext().getContentResolver().notifyChange(uri, null);
        return returnUri;

    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final int match = sUriMatcher.match(uri);
        int rowsDeleted;

        switch (match) {
            case USER_PRODUCTS:
                rowsDeleted = db.delete(AppContract.UserProductEntry.TABLE_NAME, selection, selectionArgs);
                Uri productsForUserUri = AppContract.ProductsForUserEntry.CONTENT_URI;
                getContext().getContentResolver().notifyChange(productsForUserUri,null);
                break;
            case USERS:
                rowsDeleted = db.delete(AppContract.UserEntry.TABLE_NAME, selection, selectionArgs);
                break;
            case PRODUCTS:
                rowsDeleted = db.delete(AppContract.ProductEntry.TABLE_NAME, selection, selectionArgs);
                break;
            case MESSAGES:
                rowsDeleted = db.delete(AppContract.MessageEntry.TABLE_NAME, selection, selectionArgs);
                break;

            default:
                throw new UnsupportedOperationException("Uknown Uri : " + uri);
        }
        // A null selection deletes every row, so observers are notified then even when the count
        // is zero; otherwise only when rows were actually removed.
        if (null == selection || 0 != rowsDeleted) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return rowsDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final int match = sUriMatcher.match(uri);
        int rowsUpdated;
        switch (match) {
            case USER_PRODUCTS:
                rowsUpdated = db.update(AppContract.UserProductEntry.TABLE_NAME, values, selection, selectionArgs);
                Uri productsForUserUri = AppContract.ProductsForUserEntry.CONTENT_URI;
                getContext().getContentResolver().notifyChange(productsForUserUri,null);
                break;
            case USERS:
                rowsUpdated = db.update(AppContract.UserEntry.TABLE_NAME, values, selection, selectionArgs);
                break;
            case PRODUCTS:
                rowsUpdated = db.update(AppContract.ProductEntry.TABLE_NAME, values, selection, selectionArgs);
                break;
            case MESSAGES:
                rowsUpdated = db.update(AppContract.MessageEntry.TABLE_NAME, values, selection, selectionArgs);
                break;
            default:
                throw new UnsupportedOperationException("Uknown Uri : " + uri);
        }
        // Unlike delete, a zero count never notifies, even with a null selection.
        if (0 != rowsUpdated) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return rowsUpdated;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final int match = sUriMatcher.match(uri);
        int returnCount;
        switch (match) {
            case MESSAGES:
                db.beginTransaction();
                returnCount = 0;
                try {
                    for (ContentValues value : values) {
                        long _id = db.insert(AppContract.MessageEntry.TABLE_NAME, null, value);
                        if (-1 != _id) {
                            returnCount++;
                        }
                    }
                    // Marked successful only after the whole loop; if an insert throws,
                    // endTransaction in finally rolls back every row of this batch.
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                // One notification for the whole batch instead of one per inserted row.
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            default:
                return super.bulkInsert(uri, values);
        }
        return returnCount;
    }

}

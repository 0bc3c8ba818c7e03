/*
 * Defines the names shared by the database helper and the content provider: one authority, the
 * path segments, and one nested class per table with its table and column names, content uri, MIME
 * types and a builder for uris ending in a row id. The provider builds its UriMatcher from the
 * same authority and paths, so a uri made here matches one of its codes. Column names are pasted
 * verbatim into the CREATE TABLE statements, so renaming one changes the schema, and a database
 * already created keeps its old columns unless the database version is raised.
 */
package com.lordato.appname.avon.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

public class AppContract {

    public static final String CONTENT_AUTHORITY = "com.lordato.appname.avon";

    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);


    public static final String PATH_MESSAGE = "message";
    public static final String PATH_USER = "user";
    public static final String PATH_PRODUCT = "product";
    public static final String PATH_USER_PRODUCT = "userProduct";
    public static final String PATH_PRODUCTS_FOR_USER = "productsByUser";

    /**
     * Rows of the message table; _ID comes from BaseColumns and is the local row id, while the
     * server message id together with the user key must be unique per the table definition.
     */
    public static final class MessageEntry implements BaseColumns {

        public static final String TABLE_NAME = "message";

        public static final String COLUMN_SERVER_MSG_ID = "serverMsgId";
        /**
         * Holds the local _ID of the owning user row (the foreign key points at user._id), not the
         * server user id.
         */
        public static final String COLUMN_USER_KEY = "user_id";
        public static final String COLUMN_TITLE = "title";
        public static final String COLUMN_TEXT = "text";
        public static final String COLUMN_CREATION_DATE = "creationdate";
        public static final String COLUMN_EXPIRY_DATE = "expirydate";
        public static final String COLUMN_FAVORITE = "favorite";
        public static final String COLUMN_DELETED = "deleted";
        public static final String COLUMN_IS_READ = "isRead";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_MESSAGE).build();

        /**
         * CONTENT_TYPE uses ContentResolver's directory base type for a list of rows,
         * CONTENT_ITEM_TYPE its item base type for a single row; the provider's getType returns
         * these.
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE  + "/" + CONTENT_AUTHORITY + "/" + PATH_MESSAGE;
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_MESSAGE;

        public static Uri buildMessageUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }

    public static final class UserEntry implements BaseColumns {

        public static final String TABLE_NAME = "user";

        public static final String COLUMN_SERVER_USER_ID = "serverUserId";
        public static final String COLUMN_TOKEN = "authtoken";
        public static final String COLUMN_USERNAME="username";
        public static final String COLUMN_PASSWORD="password";
        public static final String COLUMN_EMAIL_LOGIN="email";
        public static final String COLUMN_FIRST_NAME = "firstName";
        public static final String COLUMN_LAST_NAME = "lastName";
        public static final String COLUMN_PHONE="phone";
        public static final String COLUMN_ADDRESS="address";
        public static final String COLUMN_ZIPCODE="zipcode";

        public static final String COLUMN_AUTO_DELETE_MSG="autoDeleteMessage";
        public static final String COLUMN_VIBRATE_ON_NEW_MSG="vibrateOnNewMessage";
        public static final String COLUMN_NOTIFICATION_IDS="notificationIds";
        public static final String COLUMN_AVON_CONTACT_NAME = "avonContactName";
        public static final String COLUMN_AVON_CONTACT_PHONE = "avonContactPhone";
        public static final String COLUMN_CALL_CENTER_PHONE = "callCenterNumber";
        /**
         * Stored as an INTEGER flag with default 0.
         */
        public static final String COLUMN_IS_CURRENT_USER ="isCurrentUser";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_USER).build();

        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_USER;
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_USER;

        public static Uri buildUserUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }

    public static final class ProductEntry implements BaseColumns {

        public static final String TABLE_NAME = "product";

        public static final String COLUMN_PRODUCT_NAME = "productName";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_PRODUCT).build();

        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_PRODUCT;
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_PRODUCT;

        public static Uri buildProductUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }


    /**
     * Has no table and does not implement BaseColumns: its uri addresses the product list joined
     * with one user's userProduct rows, so it is only queried, and only with a trailing user id.
     */
    public static final class ProductsForUserEntry {

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_PRODUCTS_FOR_USER).build();

        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_PRODUCTS_FOR_USER;
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_PRODUCTS_FOR_USER;

        /**
         * For example id 7 gives .../productsByUser/7; the 7 is read back by getUserIdFromUri when
         * the provider runs the join.
         */
        public static Uri buildUriForUser(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }

    public static final class UserProductEntry implements BaseColumns {

        public static final String TABLE_NAME = "userProduct";

        public static final String COLUMN_USER_KEY = "user_id";
        public static final String COLUMN_PRODUCT_KEY = "product_id";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_USER_PRODUCT).build();

        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_USER_PRODUCT;
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_USER_PRODUCT;

        public static Uri buildUserProductUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }


        /**
         * Returns the second decoded path segment, so .../productsByUser/7 gives "7"; a uri with
         * fewer than two segments makes List.get throw IndexOutOfBoundsException, and the first
         * segment is not checked.
         */
        public static String getUserIdFromUri(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }

}

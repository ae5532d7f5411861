/*
 * Exposes the app's SQLite tables through Android content URIs. A static UriMatcher maps each of
 * five paths to a collection code, and its "/#" form to a single-row code. Each CRUD method turns
 * that code into a table name; query, update and delete also build a primary-key filter from the
 * second path segment for single-row codes. All methods reach the database through one static
 * DBHelper created in onCreate, so onCreate must run before any of them or rawQuery. Query
 * registers the request URI on its cursor and the write methods call notifyChange, so open cursors
 * learn of later writes.
 */
package br.com.draroren.pics4date.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import br.com.draroren.pics4date.table.AddresseeTable;
import br.com.draroren.pics4date.table.ContactTable;
import br.com.draroren.pics4date.table.MessageTable;
import br.com.draroren.pics4date.table.PictureTable;
import br.com.draroren.pics4date.table.UserTable;

public final class ThreePicsForDateProvider extends ContentProvider
{
  // Class Constants =====================================================================================================
  // Content Provider Details
  public static final String AUTHORITY = "br.com.3pics4date.provider.threepicsfordateprovider";
  /**
   * Base URI for the authority; the per-table URIs below extend it with the path names the matcher
   * is registered for.
   */
  private static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

  // Table Content URI
  public static final Uri CONTENT_URI_USER = Uri.withAppendedPath(CONTENT_URI, "/user");
  public static final Uri CONTENT_URI_MESSAGE = Uri.withAppendedPath(CONTENT_URI, "/message");
  public static final Uri CONTENT_URI_PICTURE = Uri.withAppendedPath(CONTENT_URI, "/picture");
  public static final Uri CONTENT_URI_CONTACT = Uri.withAppendedPath(CONTENT_URI, "/contact");
  public static final Uri CONTENT_URI_RECEIVE = Uri.withAppendedPath(CONTENT_URI, "/receive");

  // Table MultiPurpose URI
  public static final int USER = 1;
  public static final int USERS = 2;
  public static final int MESSAGE = 3;
  public static final int MESSAGES = 4;
  public static final int PICTURE = 5;
  public static final int PICTURES = 6;
  public static final int CONTACT = 7;
  public static final int CONTACTS = 8;
  public static final int RECEIVE = 9;
  public static final int RECEIVES = 10;

  /**
   * MIME types returned by getType; the dir form describes a multi-row result and the item form a
   * single row.
   */
  private static final String CONTENT_TYPE_USERS = "vnd.android.cursor.dir/com.draroren.user";
  private static final String CONTENT_TYPE_USER = "vnd.android.cursor.item/com.draroren.user";

  private static final String CONTENT_TYPE_MESSAGES = "vnd.android.cursor.dir/com.draroren.message";
  private static final String CONTENT_TYPE_MESSAGE = "vnd.android.cursor.item/com.draroren.message";

  private static final String CONTENT_TYPE_PICTURES = "vnd.android.cursor.dir/com.draroren.picture";
  private static final String CONTENT_TYPE_PICTURE = "vnd.android.cursor.item/com.draroren.picture";

  private static final String CONTENT_TYPE_CONTACTS = "vnd.android.cursor.dir/com.draroren.contact";
  private static final String CONTENT_TYPE_CONTACT = "vnd.android.cursor.item/com.draroren.contact";

  private static final String CONTENT_TYPE_RECEIVES = "vnd.android.cursor.dir/com.draroren.receive";
  private static final String CONTENT_TYPE_RECEIVE = "vnd.android.cursor.item/com.draroren.receive";

  private static final UriMatcher uriMatcher;

  private static final int PRIMARY_KEY_TYPE_INTEGER = 0;
  private static final int PRIMARY_KEY_TYPE_VARCHAR = 1;

  static
  {
    // NO_MATCH makes match() return -1 for unknown URIs, which each switch below sends to its
    // default or final throw.
    uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    uriMatcher.addURI(AUTHORITY, "user/#", USER);
    uriMatcher.addURI(AUTHORITY, "user", USERS);
    uriMatcher.addURI(AUTHORITY, "message/#", MESSAGE);
    uriMatcher.addURI(AUTHORITY, "message", MESSAGES);
    uriMatcher.addURI(AUTHORITY, "picture/#", PICTURE);
    uriMatcher.addURI(AUTHORITY, "picture", PICTURES);
    uriMatcher.addURI(AUTHORITY, "contact/#", CONTACT);
    uriMatcher.addURI(AUTHORITY, "contact", CONTACTS);
    uriMatcher.addURI(AUTHORITY, "receive/#", RECEIVE);
    uriMatcher.addURI(AUTHORITY, "receive", RECEIVES);
  }

  // Used to query
  static private DBHelper mHelper;

  // =================================================================================================================

  // Superclass Methods ==============================================================================================

  @Override
  public boolean onCreate()
  {
    // Only constructs the helper; the database opens lazily on first use, and the field is static
    // so every provider method and rawQuery share this one helper.
    mHelper = new DBHelper(getContext());
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
  {
    // Numeric ids are compared unquoted by default; only the user codes switch to the quoted
    // comparison below.
    int matchType = PRIMARY_KEY_TYPE_INTEGER;
    SQLiteDatabase database = mHelper.getReadableDatabase();
    SQLiteQueryBuilder builder = new SQLiteQueryBuilder();

    Cursor cursor;

    String tableName;
    String pkColumnName = "";
    // Starts true and is cleared by each collection case, so only the "/#" codes add the id
    // filter.
    boolean singleRow = true;

    switch( uriMatcher.match(uri) )
    {
      case USERS:
        matchType = PRIMARY_KEY_TYPE_VARCHAR;
        tableName = UserTable.USER_ID.getTableName();
        singleRow = false;
        break;
      case USER:
        matchType = PRIMARY_KEY_TYPE_VARCHAR;
        tableName = UserTable.USER_ID.getTableName();
        pkColumnName = UserTable.USER_ID.getColumnName();
        break;
      case MESSAGES:
        tableName = MessageTable.MESSAGE_ID.getTableName();
        singleRow = false;
        break;
      case MESSAGE:
        tableName = MessageTable.MESSAGE_ID.getTableName();
        pkColumnName = MessageTable.MESSAGE_ID.getColumnName();
        break;
      case PICTURES:
        tableName = PictureTable.PICTURE_ID.getTableName();
        singleRow = false;
        break;
      case PICTURE:
        tableName = PictureTable.PICTURE_ID.getTableName();
        pkColumnName = PictureTable.PICTURE_ID.getColumnName();
        break;
      case CONTACTS:
        tableName = ContactTable.CONTACT_ID.getTableName();
        singleRow = false;
        break;
      case CONTACT:
        tableName = ContactTable.CONTACT_ID.getTableName();
        pkColumnName = ContactTable.CONTACT_ID.getColumnName();
        break;
      case RECEIVES:
        tableName = AddresseeTable.MESSAGE_ID.getTableName();
        singleRow = false;
        break;
      case RECEIVE:
        tableName = AddresseeTable.MESSAGE_ID.getTableName();
        pkColumnName = AddresseeTable.MESSAGE_ID.getColumnName();
        break;
      default:
        throw new IllegalArgumentException("Could not match the URI");
    }

    builder.setTables(tableName);

    // Single item URIs are filtered by the id in the path
    if( singleRow )
    {
      // For "user/abc" the path segments are ["user","abc"], so get(1) is the id; user ids are
      // wrapped in double quotes, giving <pk> = "abc", while other tables give <pk> = 7.
      if( matchType == PRIMARY_KEY_TYPE_VARCHAR )
        builder.appendWhere(pkColumnName + " = \"" + uri.getPathSegments().get(1) + "\"");
      else
        builder.appendWhere(pkColumnName + " = " + uri.getPathSegments().get(1));
    }

    // SQLiteQueryBuilder ANDs the appendWhere text with the caller's selection; no GROUP BY or
    // HAVING is applied.
    cursor = builder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
    // The cursor observes this URI and its descendants, so a cursor on "message" is also told of a
    // notifyChange on "message/7".
    cursor.setNotificationUri(getContext().getContentResolver(), uri);

    return cursor;
  }

  @Override
  public String getType(Uri uri)
  {
    // Maps each matcher code to its MIME type; an unmatched code falls out of the switch to the
    // throw below.
    switch( uriMatcher.match(uri) )
    {
      case USERS:
        return CONTENT_TYPE_USERS;
      case USER:
        return CONTENT_TYPE_USER;
      case MESSAGES:
        return CONTENT_TYPE_MESSAGES;
      case MESSAGE:
        return CONTENT_TYPE_MESSAGE;
      case PICTURES:
        return CONTENT_TYPE_PICTURES;
      case PICTURE:
        return CONTENT_TYPE_PICTURE;
      case CONTACTS:
        return CONTENT_TYPE_CONTACTS;
      case CONTACT:
        return CONTENT_TYPE_CONTACT;
      case RECEIVES:
        return CONTENT_TYPE_RECEIVES;
      case RECEIVE:
        return CONTENT_TYPE_RECEIVE;
    }

    throw new IllegalArgumentException("Could not match the URI");
  }

  @Override
  public Uri insert(Uri uri, ContentValues values)
  {
    // Stays null when the insert fails, so callers receive null instead of a row URI.
    Uri newItem = null;
    SQLiteDatabase database = mHelper.getWritableDatabase();
    String tableName;

    // Single-row and collection codes resolve to the same table; any id in the URI is ignored and
    // the row gets the id SQLite assigns.
    switch( uriMatcher.match(uri) )
    {
      case USER:
      case USERS:
        tableName = UserTable.USER_ID.getTableName();
        break;
      case MESSAGE:
      case MESSAGES:
        tableName = MessageTable.MESSAGE_ID.getTableName();
        break;
      case PICTURE:
      case PICTURES:
        tableName = PictureTable.PICTURE_ID.getTableName();
        break;
      case CONTACT:
      case CONTACTS:
        tableName = ContactTable.CONTACT_ID.getTableName();
        break;
      case RECEIVE:
      case RECEIVES:
        tableName = AddresseeTable.MESSAGE_ID.getTableName();
        break;
      default:
        throw new IllegalArgumentException("Could not match the URI");
    }

    // SQLiteDatabase.insert returns -1 on failure instead of throwing, which the check below
    // relies on.
    long rowId = database.insert(tableName, "", values);

    // Example: inserting through "message" with new row id 12 returns and notifies "message/12",
    // which also reaches cursors watching "message".
    if( rowId > 0 )
    {
      newItem = ContentUris.withAppendedId(uri, rowId);

      getContext().getContentResolver().notifyChange(newItem, null);
    }

    return newItem;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs)
  {
    int returnCount;
    String pkColumnName = null;
    SQLiteDatabase database = mHelper.getWritableDatabase();
    String tableName;

    // Single-row cases set the key column and, having no break, fall through to their collection
    // case, which sets the table name; collection cases leave pkColumnName null.
    switch( uriMatcher.match(uri) )
    {
      case USER:
        pkColumnName = UserTable.USER_ID.getColumnName();
      case USERS:
        tableName = UserTable.USER_ID.getTableName();
        break;
      case MESSAGE:
        pkColumnName = MessageTable.MESSAGE_ID.getColumnName();
      case MESSAGES:
        tableName = MessageTable.MESSAGE_ID.getTableName();
        break;
      case PICTURE:
        pkColumnName = PictureTable.PICTURE_ID.getColumnName();
      case PICTURES:
        tableName = PictureTable.PICTURE_ID.getTableName();
        break;
      case CONTACT:
        pkColumnName = ContactTable.CONTACT_ID.getColumnName();
      case CONTACTS:
        tableName = ContactTable.CONTACT_ID.getTableName();
        break;
      case RECEIVE:
        pkColumnName = AddresseeTable.MESSAGE_ID.getColumnName();
      case RECEIVES:
        tableName = AddresseeTable.MESSAGE_ID.getTableName();
        break;
      default:
        throw new IllegalArgumentException("Could not match the URI");
    }
    // A non-null key column means the URI named one row. The id filter is then combined with any
    // caller selection, e.g. "message/7" with "read = 1" gives "<pk> = 7 AND (read = 1) ".
    if( pkColumnName != null )
    {
      StringBuilder where = new StringBuilder();
      where.append(pkColumnName + " = " + uri.getPathSegments().get(1));

      // A null or empty selection adds nothing, so the id alone picks the row.
      if( !TextUtils.isEmpty(selection) )
        where.append(" AND " + "(" + selection + ") ");

      returnCount = database.delete(tableName, where.toString(), selectionArgs);
    }
    else
      returnCount = database.delete(tableName, selection, selectionArgs);

    // Notifies on the request URI whether or not any row was deleted.
    getContext().getContentResolver().notifyChange(uri, null);

    return returnCount;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
  {
    int returnCount;
    String pkColumnName = null;
    // Only assigned here, so the integer branch below is the one taken for every single-row URI in
    // update.
    int matchType = PRIMARY_KEY_TYPE_INTEGER;
    SQLiteDatabase database = mHelper.getWritableDatabase();
    String tableName;

    // Same fall-through as in delete: pkColumnName is non-null only for "/#" codes, and every
    // matched case sets the table name.
    switch( uriMatcher.match(uri) )
    {
      case USER:
        pkColumnName = UserTable.USER_ID.getColumnName();
      case USERS:
        tableName = UserTable.USER_ID.getTableName();
        break;
      case MESSAGE:
        pkColumnName = MessageTable.MESSAGE_ID.getColumnName();
      case MESSAGES:
        tableName = MessageTable.MESSAGE_ID.getTableName();
        break;
      case PICTURE:
        pkColumnName = PictureTable.PICTURE_ID.getColumnName();
      case PICTURES:
        tableName = PictureTable.PICTURE_ID.getTableName();
        break;
      case CONTACT:
        pkColumnName = ContactTable.CONTACT_ID.getColumnName();
      case CONTACTS:
        tableName = ContactTable.CONTACT_ID.getTableName();
        break;
      case RECEIVE:
        pkColumnName = AddresseeTable.MESSAGE_ID.getColumnName();
      case RECEIVES:
        tableName = AddresseeTable.MESSAGE_ID.getTableName();
        break;
      default:
        throw new IllegalArgumentException("Could not match the URI");
    }
    if( pkColumnName != null )
    {
      StringBuilder where = new StringBuilder();
      // Integer keys are appended bare, e.g. "<pk> = 7"; the other branch would give "<pk> = '7'".
      if( matchType == PRIMARY_KEY_TYPE_INTEGER )
        where.append(pkColumnName + " = " + uri.getPathSegments().get(1));
      else
        where.append(pkColumnName + " = '" + uri.getPathSegments().get(1) + "'");

      if( !TextUtils.isEmpty(selection) )
        where.append(" AND " + "(" + selection + ") ");

      returnCount = database.update(tableName, values, where.toString(), selectionArgs);
    }
    else
      returnCount = database.update(tableName, values, selection, selectionArgs);

    // As in delete, notification goes out for the request URI even when no row matched.
    getContext().getContentResolver().notifyChange(uri, null);

    return returnCount;
  }
  // =================================================================================================================

  // Public Methods ==================================================================================================
  public Cursor rawQuery(final String query, final String[] args)
  {
    // Runs any SQL the caller passes against the shared helper's database, bypassing the URI
    // matcher and sending no change notification; mHelper must already be set by onCreate.
    final SQLiteDatabase db = mHelper.getReadableDatabase();

    return db.rawQuery(query, args);
  }
// =================================================================================================================
}

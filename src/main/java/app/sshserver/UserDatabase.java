/*
 * Stores SSH user profiles in SQLite, with each user's access paths and public keys in child
 * tables linked by user_id. init must run once with a Context before getInstance returns anything,
 * and close sets the instance back to null. Reads build a ConnectionProfile and attach its roots
 * and keys with two further queries. updateUser replaces the child rows by deleting the stored
 * ones and inserting the profile's current lists. Schema upgrades come from the MIGRATIONS array,
 * whose length is also the database version.
 */
package app.sshserver;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import storage.ConnectionProfile;
import storage.KeyEntry;
import storage.StorageItem;

public class UserDatabase extends SQLiteOpenHelper  {

  /**
   * Set only by init and cleared by close; getInstance returns null outside that span.
   */
  private static UserDatabase instance = null;

  /**
   * Writable handle opened once in the constructor and used by every query here.
   */
  private SQLiteDatabase database = null;

  interface MigrationStep {
    void apply(SQLiteDatabase db);
  }

  /**
   * Entry i moves the schema from version i to i+1, and the array length (5) is the version passed
   * to SQLiteOpenHelper, so a new step goes at the end. Each step swallows SQLException, so a step
   * run against a schema that already has its change does not stop the steps after it.
   */
  private static final MigrationStep[] MIGRATIONS = new MigrationStep[]{
    null,
    new MigrationStep() {
      @Override
      public void apply(SQLiteDatabase db) {
        try {
          // Fails if alias already exists; the error is dropped.
          db.execSQL("ALTER TABLE access_path ADD COLUMN alias TEXT");
        } catch (SQLException e) {
        }
      }
    },
    new MigrationStep() {
      @Override
      public void apply(SQLiteDatabase db) {
        try {
          db.execSQL("CREATE TABLE IF NOT EXISTS log (_id INTEGER PRIMARY KEY, ip TEXT, date DATE, username TEXT, action TEXT, path TEXT)");
        } catch (SQLException e) {
        }
      }
    },
    new MigrationStep() {
      @Override
      public void apply(SQLiteDatabase db) {
        try {
          db.execSQL("CREATE TABLE IF NOT EXISTS user_public_key (_id INTEGER PRIMARY KEY, user_id INTEGER, key_alg TEXT, key_path TEXT, key_comment TEXT)");
        } catch (SQLException e) {
        }
      }
    },
    new MigrationStep() {
      @Override
      public void apply(SQLiteDatabase db) {
        try {
          // On a fresh database the user table already has this column, so this ALTER fails there
          // and the error is dropped.
          db.execSQL("ALTER TABLE user ADD COLUMN password_auth_disabled INTEGER DEFAULT 0");
        } catch (SQLException e) {
        }
      }
    }
  };

  private UserDatabase(Context context) {
    // Version equals MIGRATIONS.length, so appending a step makes existing databases run it
    // through onUpgrade.
    super(context, "sshserver.db", null, MIGRATIONS.length);
    // Opening here runs onCreate or onUpgrade at init time rather than on the first query.
    database = getWritableDatabase();
  }

  /**
   * Looks columns up by name; getColumnIndexOrThrow throws IllegalArgumentException when a column
   * is absent, such as alias on a table no step has altered.
   */
  private class CursorReader {
    private Cursor cursor;

    CursorReader(Cursor cursor) {
      this.cursor = cursor;
    }

    int readInt(String field) {
      return cursor.getInt(cursor.getColumnIndexOrThrow(field));
    }

    long readLong(String field) {
      return cursor.getLong(cursor.getColumnIndexOrThrow(field));
    }

    String readString(String field) {
      return cursor.getString(cursor.getColumnIndexOrThrow(field));
    }
  }

  public static synchronized UserDatabase getInstance() {
    return instance;
  }

  /**
   * Later calls are ignored until close resets instance.
   */
  public static void init(Context context) {
    if (instance == null) {
      instance = new UserDatabase(context);
    }
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // The create statements give the latest shape except for access_path.alias, which the loop
    // then adds through step 1. Steps 2 and 3 do nothing here because of IF NOT EXISTS.
    db.execSQL("CREATE TABLE IF NOT EXISTS user (_id INTEGER PRIMARY KEY, status INTEGER, username TEXT, password TEXT, name TEXT, notification_enabled INTEGER, email TEXT, can_show_hidden_files INTEGER, password_auth_disabled INTEGER DEFAULT 0, appear_order INTEGER)");
    db.execSQL("CREATE TABLE IF NOT EXISTS access_path (_id INTEGER PRIMARY KEY, user_id INTEGER, access_path TEXT, pref_uri_name TEXT, writable INTEGER)");
    db.execSQL("CREATE TABLE IF NOT EXISTS log (_id INTEGER PRIMARY KEY, ip TEXT, date DATE, username TEXT, action TEXT, path TEXT)");
    db.execSQL("CREATE TABLE IF NOT EXISTS user_public_key (_id INTEGER PRIMARY KEY, user_id INTEGER, key_alg TEXT, key_path TEXT, key_comment TEXT)");
    for (MigrationStep step : MIGRATIONS) {
      if (step != null) {
        step.apply(db);
      }
    }
  }

  @Override
  public void close() {
    super.close();
    instance = null;
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Runs entries oldVersion through newVersion-1: going from 2 to 5 applies entries 2, 3 and 4,
    // so entry 1 (alias) is skipped as already applied.
    for (int version = oldVersion; version < newVersion; version++) {
      MigrationStep step = MIGRATIONS[version];
      if (step != null) {
        step.apply(db);
      }
    }
  }

  public void deletePublicKey(long id) {
    String[] where = new String[1];
    where[0] = String.valueOf(id);
    database.delete("user_public_key", "_id = ?", where);
  }

  public void deletePublicKeysByUsername(String username) {
    // Finds the rows through findUser, so an unknown username deletes nothing.
    List<KeyEntry> list = getPublicKeysByUsername(username);
    for (KeyEntry item : list) {
      deletePublicKey(item.getKeyId());
    }
  }

  public List<StorageItem> getAccessPathsByUserId(long userId) {
    // userId is a long, so the concatenated clause holds only digits; rows come back sorted by
    // path.
    Cursor c = database.query("access_path", null, "user_id='" + userId + "'", null, null, null, "access_path ASC");
    List<StorageItem> result = new ArrayList<>();
    CursorReader r;
    while (c.moveToNext()) {
      r = new CursorReader(c);
      long id = r.readLong("_id");
      String path = r.readString("access_path");
      String alias = r.readString("alias");
      if (android.text.TextUtils.isEmpty(alias)) {
        // The fallback alias is the last path segment: /sdcard/Music gives Music.
        alias = new File(path).getName();
      }
      String prefUriName  = r.readString("pref_uri_name");
      // Any stored value other than 1 reads as read-only.
      boolean writable = r.readInt("writable") == 1;
      result.add(new StorageItem(id, userId, path,alias,prefUriName,writable));
    }
    c.close();
    return result;
  }

  public List<StorageItem> getAccessPathsByUsername(String username) {
    List<StorageItem> result = new ArrayList<>();
    ConnectionProfile user = findUser(username);
    if (user != null) {
      // Returns the roots findUser loaded; an unknown name gives an empty list.
      return user.getRoots();
    }
    return result;
  }

  public List<ConnectionProfile> getUsers() {
    // Each user row costs two more queries, one for roots and one for keys.
    Cursor c = database.query("user", null, null, null, null, null, "appear_order ASC");
    List<ConnectionProfile> result = new ArrayList<>();
    CursorReader r;
    while (c.moveToNext()) {
      r = new CursorReader(c);
      long id = r.readLong("_id");
      String username = r.readString("username");
      String password  = r.readString("password");
      String name = r.readString("name");
      int notify = r.readInt("notification_enabled");
      String email  = r.readString("email");
      int hidden = r.readInt("can_show_hidden_files");
      int password_auth_disabled = r.readInt("password_auth_disabled");
      int status = r.readInt("status");
      int order = r.readInt("appear_order");
      // Integer flags map to true only when they are exactly 1.
      ConnectionProfile entry = new ConnectionProfile(id, username,password,status == 1,name, notify ==1, email,  hidden == 1, password_auth_disabled == 1, order);
      entry.setRoots(getAccessPathsByUserId(id));
      entry.setKeys(getPublicKeysByUserId(id));
      result.add(entry);
    }
    c.close();
    return result;
  }

  public ConnectionProfile findUser(String username) {
    // bound argument; a null name is looked up as the text "null"
    Cursor c = database.query("user", null, "username = ?", new String[]{String.valueOf(username)}, null, null, null);
    ConnectionProfile result = null;
    // If a username appears more than once, only the first matching row is read.
    if (c.moveToNext()) {
      CursorReader r = new CursorReader(c);
      long id = r.readLong("_id");
      String password  = r.readString("password");
      String name = r.readString("name");
      int notify = r.readInt("notification_enabled");
      String email  = r.readString("email");
      int hidden = r.readInt("can_show_hidden_files");
      int password_auth_disabled = r.readInt("password_auth_disabled");
      int status = r.readInt("status");
      int order = r.readInt("appear_order");
      // The profile gets the username argument rather than a value read back from the row.
      result = new ConnectionProfile(id,username,password,status == 1,name, notify ==1, email, hidden == 1, password_auth_disabled == 1, order);
      result.setRoots(getAccessPathsByUserId(id));
      result.setKeys(getPublicKeysByUserId(id));
    }
    c.close();
    return result;
  }

  public List<KeyEntry> getPublicKeysByUserId(long userId) {
    // Builds the clause the same way as getAccessPathsByUserId, sorted by algorithm label.
    Cursor c = database.query("user_public_key", null, "user_id='" + userId + "'", null, null, null, "key_alg ASC");
    List<KeyEntry> result = new ArrayList<>();
    CursorReader r;
    while (c.moveToNext()) {
      r = new CursorReader(c);
      long id = r.readLong("_id");
      String algo = r.readString("key_alg");
      String path  = r.readString("key_path");
      String comment = r.readString("key_comment");
      result.add(new KeyEntry(id, userId, algo,path,comment));
    }
    c.close();
    return result;
  }

  public List<KeyEntry> getPublicKeysByUsername(String username) {
    List<KeyEntry> result = new ArrayList<>();
    ConnectionProfile user = findUser(username);
    if (user != null) {
      return user.getKeys();
    }
    return result;
  }

  public boolean userExists(String username) {
    String[] where = new String[1];
    where[0] = username;
    Cursor c = database.query("user", null, "username = ?", where, null, null, null);
    // True when at least one row matches.
    boolean result = c.moveToNext();
    c.close();
    return result;
  }

  public void insertAccessPath(StorageItem item) {
    ContentValues values = new ContentValues();
    values.put("user_id", item.getParentId());
    values.put("access_path", item.getPath());
    // The item's volume becomes the alias; an empty one falls back to the file name, matching the
    // read side.
    String alias = item.getVolume();
    if (android.text.TextUtils.isEmpty(alias)) {
      alias = new File(item.getPath()).getName();
    }
    values.put("alias", alias);
    values.put("pref_uri_name", item.getDocumentId());
    values.put("writable", item.isWritable() ? 1 : 0);
    long rowId = database.insert("access_path", null, values);
    // The row id is written back so deleteAccessPath can target it; insert returns -1 on failure.
    item.setRowId(rowId);
  }

  /**
   * Username is not in the values, so it stays the lookup key for child rows and cannot be changed
   * here. Returns the number of user rows updated, 0 if the id is absent, but the child rows are
   * rewritten before that update in either case.
   */
  public int updateUser(ConnectionProfile entry) {
    ContentValues values = new ContentValues();
    values.put("password", entry.getPassword());
    values.put("name", entry.getName());
    values.put("status", entry.isActive() ? 1 : 0);
    values.put("notification_enabled", entry.isNotificationEnabled() ? 1 : 0);
    values.put("email", entry.getEmail());
    values.put("can_show_hidden_files", entry.canShowHiddenFiles() ? 1: 0);
    values.put("password_auth_disabled", entry.isPasswordAuthDisabled() ? 1: 0);
    values.put("appear_order", entry.getOrder());

    // Deletes the rows stored under this username, not the entry's list, then reinserts the
    // entry's list, so a root dropped from the profile disappears from the table.
    deleteAccessPathsByUsername(entry.getUsername());
    List<StorageItem> paths = entry.getRoots();
    for (StorageItem item : paths) {
      item.setParentId(entry.getId());
      insertAccessPath(item);
    }

    deletePublicKeysByUsername(entry.getUsername());
    List<KeyEntry> keys = entry.getKeys();
    for (KeyEntry key : keys) {
      // insertPublicKey writes the key's user id to user_id.
      key.setUserId(entry.getId());
      insertPublicKey(key);
    }

    String[] where = new String[1];
    where[0] = String.valueOf(entry.getId());
    // Matched by _id, so the entry must carry the id from findUser, getUsers or insertUser.
    return database.update("user", values, "_id = ?", where);
  }

  public void insertUser(ConnectionProfile entry) {
    ContentValues values = new ContentValues();
    values.put("username", entry.getUsername());
    values.put("password", entry.getPassword());
    values.put("name", entry.getName());
    values.put("status", entry.isActive() ? 1 : 0);
    values.put("notification_enabled", entry.isNotificationEnabled() ? 1 : 0);
    values.put("email", entry.getEmail());
    values.put("can_show_hidden_files", entry.canShowHiddenFiles() ? 1: 0);
    values.put("password_auth_disabled", entry.isPasswordAuthDisabled() ? 1: 0);
    values.put("appear_order", entry.getOrder());
    // The new row id becomes the parent id for the child inserts that follow; a failed insert
    // returns -1.
    long userId = database.insert("user", null, values);
    entry.setId(userId);

    List<StorageItem> paths = entry.getRoots();
    for (StorageItem item : paths) {
      item.setParentId(entry.getId());
      insertAccessPath(item);
    }

    List<KeyEntry> keys = entry.getKeys();
    for (KeyEntry item : keys) {
      item.setUserId(entry.getId());
      insertPublicKey(item);
    }
  }

  public void insertPublicKey(KeyEntry item) {
    ContentValues values = new ContentValues();
    // user_id comes from getUserId, which insertUser and updateUser set to the owning user's id.
    values.put("user_id", item.getUserId());
    values.put("key_alg", item.getLabel());
    values.put("key_path", item.getKeyPath());
    values.put("key_comment", item.getComment());
    long rowId = database.insert("user_public_key", null, values);
    // Stores the new row id so deletePublicKey can later remove exactly this key.
    item.setKeyId(rowId);
  }

  public void deleteAccessPath(long id) {
    String[] where = new String[1];
    where[0] = String.valueOf(id);
    database.delete("access_path", "_id = ?", where);
  }

  public void deleteAccessPathsByUsername(String username) {
    List<StorageItem> list = getAccessPathsByUsername(username);
    for (StorageItem item : list) {
      deleteAccessPath(item.getRowId());
    }
  }

  public void deleteUser(ConnectionProfile entry) {
    // The children are found through the user row, so they go first.
    deleteAccessPathsByUsername(entry.getUsername());
    deletePublicKeysByUsername(entry.getUsername());
    String[] where = new String[1];
    where[0] = String.valueOf(entry.getId());
    // The user row is deleted by _id after its children, which were found by username.
    database.delete("user", "_id = ?", where);
  }
}

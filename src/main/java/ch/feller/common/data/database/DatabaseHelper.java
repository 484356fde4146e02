/*
 * Opens the app's SQLite database, builds its tables through Cupboard from the registered entity
 * classes, and carries old data forward on upgrade. SQLiteOpenHelper calls onCreate for a new file
 * and onUpgrade when the stored version is below DATABASE_VERSION. onUpgrade first brings the
 * Cupboard tables up to date. For databases older than the first Cupboard version, it then copies
 * rows out of the z-prefixed legacy tables with migrateToCupboard.
 */
package ch.feller.common.data.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import ch.feller.common.CommonApplication;
import ch.feller.common.data.Action;
import ch.feller.common.data.Gateway;
import ch.feller.common.data.Network;
import ch.feller.common.data.Room;
import ch.feller.common.data.Scene;
import ch.feller.common.data.Scheduler;
import ch.feller.common.data.SchedulerAction;
import ch.feller.common.data.SchedulerEvent;
import ch.feller.common.data.Site;
import ch.feller.common.data.Switch;

import nl.qbusict.cupboard.CupboardFactory;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Passed to SQLiteOpenHelper; an existing file stored at a lower version gets onUpgrade on its
     * next open, so raising this number is what triggers schema changes.
     */
    public static final int DATABASE_VERSION = 11;
    /**
     * Databases whose old version is below this still hold the legacy z-prefixed tables. For
     * example, an upgrade from version 2 runs migrateToCupboard, while one from 3 or later only
     * runs upgradeTables.
     */
    public static final int DATABASE_FIRST_CUPBOARD_VERSION = 3;

    public static final String TABLE_ACTION = "zaction";
    public static final String TABLE_GATEWAY = "zgateway";
    public static final String TABLE_NETWORK = "znetwork";
    public static final String TABLE_ROOM = "zroom";
    public static final String TABLE_SCENE = "zscene";
    public static final String TABLE_SCHEDULER = "zscheduler";
    public static final String TABLE_SCHEDULER_ACTION = "zscheduleraction";
    public static final String TABLE_SCHEDULER_EVENT = "zschedulerevent";
    public static final String TABLE_SITE = "zsite";
    public static final String TABLE_SWITCH = "zswitch";

    static {
        // Cupboard builds tables only for registered classes. By its default naming each table
        // takes the simple class name, such as Action, which the migration SQL relies on.
        CupboardFactory.cupboard().register(Site.class);
        CupboardFactory.cupboard().register(Gateway.class);
        CupboardFactory.cupboard().register(Room.class);
        CupboardFactory.cupboard().register(Scene.class);
        CupboardFactory.cupboard().register(Switch.class);
        CupboardFactory.cupboard().register(Action.class);
        CupboardFactory.cupboard().register(Network.class);
        CupboardFactory.cupboard().register(Scheduler.class);
        CupboardFactory.cupboard().register(SchedulerAction.class);
        CupboardFactory.cupboard().register(SchedulerEvent.class);
    }

    private Context context;

    public DatabaseHelper(Context context) {
        // The file name is fixed, so every helper opens the same database.
        super(context, "Feller.sqlite", null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        CupboardFactory.cupboard().withDatabase(database).createTables();
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Runs before the migration so the Cupboard tables exist with all current columns when the
        // INSERT statements below write into them.
        CupboardFactory.cupboard().withDatabase(database).upgradeTables();
        if (oldVersion < DATABASE_FIRST_CUPBOARD_VERSION) {
            migrateToCupboard(database);
        }
    }

    public void migrateToCupboard(SQLiteDatabase database) {
        // One transaction covers every copy and drop, so the legacy data is either fully moved or
        // left untouched.
        database.beginTransaction();
        try {
            // Migrate action.
            database.execSQL("INSERT INTO Action(active, command, sortOrder, actionObjectId, sceneId, targetValue, targetValue2) "
                + "SELECT zactive, zcommand, zorder, zactionobject, zscene, ztargetvalue, ztargetvalue2 "
                + "FROM " + TABLE_ACTION);
            // Each legacy table is dropped right after its rows are copied. Columns are mapped one
            // to one, for example zorder becomes sortOrder and zsite becomes siteId.
            database.execSQL("DROP TABLE " + TABLE_ACTION);

            // Migrate gateway.
            database.execSQL("INSERT INTO Gateway(address, bootloader, firmware, hardwareType, macAddress, mode, sortOrder, password, reachable, rssi, serialNumber, sessionId, siteId, storeCredentials,"
                + "symbol, title, url, useAutoIp, username) "
                + "SELECT zaddress, zbootloader, zfirmware, zhardwaretype, zmacaddress, zmode, zorder, zpassword, zreachable, zrssi, zserialnumber, zsessionid, zsite, zstorecredentials, "
                + "zsymbol, ztitle, zurl, zuseautoip, zusername "
                + "FROM " + TABLE_GATEWAY);
            database.execSQL("DROP TABLE " + TABLE_GATEWAY);
            // The network table, and the scheduler table further down, are dropped without copying
            // their rows.
            database.execSQL("DROP TABLE " + TABLE_NETWORK);

            // Migrate room.
            database.execSQL("INSERT INTO Room(accessible, sortOrder, siteId, address, symbol, title) "
                + "SELECT zaccessible, zorder, zsite, zaddress, zsymbol, ztitle "
                + "FROM " + TABLE_ROOM);
            database.execSQL("DROP TABLE " + TABLE_ROOM);

            // Migrate scene.
            database.execSQL("INSERT INTO Scene(isFavorite, sortOrder, selected, siteId, symbol, title) "
                + "SELECT zisfavorite, zorder, zselected, zsite, zsymbol, ztitle "
                + "FROM " + TABLE_SCENE);
            database.execSQL("DROP TABLE " + TABLE_SCENE);
            database.execSQL("DROP TABLE " + TABLE_SCHEDULER);

            // Migrate site.
            database.execSQL("INSERT INTO Site(creationDate, isDemoSite, sortOrder, ssid, storeCredentials, symbol, title) "
                + "SELECT zcreationdate, zisdemosite, zorder, zssid, zstorecredentials, zsymbol, ztitle "
                + "FROM " + TABLE_SITE);
            database.execSQL("DROP TABLE " + TABLE_SITE);

            // Migrate switch.
            database.execSQL("INSERT INTO Switch(address, command, definition, displayedValue, favorite, favoriteOrder, "
                + "gatewayId, groupTitle, sortOrder, position, roomId, serialNumber, symbol, targetValue, targetValue2, title, type, unit, upDown) "
                + "SELECT zaddress, zcommand, zdefinition, zdisplayedvalue, zfavorite, zfavoriteorder, "
                + "zgateway, zgroup, zorder, zposition, zroom, zserialnumber, zsymbol, ztargetvalue, ztargetvalue2, ztitle, ztype, zunit, zupdown "
                + "FROM " + TABLE_SWITCH);
            database.execSQL("DROP TABLE " + TABLE_SWITCH);

            database.setTransactionSuccessful();
        } catch (SQLException sqlException) {
            // On an SQLException, setTransactionSuccessful is skipped, so endTransaction rolls
            // back every insert and drop done so far. The error is only logged, not rethrown, so
            // onUpgrade still returns normally.
            Log.e(CommonApplication.LOG_TAG, "Migrate to cupboard caused exception" + sqlException);
        } finally {
            database.endTransaction();
        }
    }
}

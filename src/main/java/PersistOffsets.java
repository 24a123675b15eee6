import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Stores calibration offsets in an embedded Derby table, one row per sensor keyed by unique id,
 * and reads them back for real-time use. Connection, statements and result set live in fields
 * between calls and are cleared by releaseAssets.
 */
public class PersistOffsets implements Calibration.ISaveOffsets, RealTime.IRetrieveOffsets
{
    private String protocol = "jdbc:derby:";
    private String dbName = "modulesDB";
    private Connection conn = null;
    private ArrayList<Statement> statements = new ArrayList<Statement>();
    // We use PreparedStatements for queries
    private PreparedStatement psInsert;
    private PreparedStatement psUpdate;
    private PreparedStatement psQuery;
    private Statement dbOperate;
    private ResultSet rs;



        @Override
        public void saveOffsets(ArrayList<BleDevice> calibrDevices) {
            try
            {
                // create=true, as in retrieveOffsets, so the first save creates the database.
                conn = DriverManager.getConnection(protocol + dbName + ";create=true");
                // We want to control transactions manually. Autocommit is on by default in JDBC.
                conn.setAutoCommit(false);

            /* Check to see if the table exist and create it if it doesn't*/
                dbOperate = conn.createStatement();
                statements.add(dbOperate);


                // Row columns are, in order, id, hard, soft, limbname, limbkey, and the inserts
                // bind them by position in that order.
                if(tableExists(conn)){
                psQuery = conn.prepareStatement("SELECT id FROM offsets where id = ?");
                psInsert = conn.prepareStatement("insert into offsets values(?, ?, ?, ?, ?)");
                psUpdate = conn.prepareStatement("update offsets set hard = ?, soft = ? where id = ?");


                for(BleDevice device : calibrDevices) {

                    // The same statement object is added once per device. Closing an already
                    // closed JDBC statement has no effect, so the repeats are harmless in
                    // releaseAssets.
                    statements.add(psQuery);
                    psQuery.setString(1,device.getUniqueID());
                    rs = psQuery.executeQuery();

                    //if key was found immediate transition to update
                    if(rs.next()) {
                        // An existing row only has its offsets replaced; limb name and key keep
                        // their stored values.
                        statements.add(psUpdate);

                         psUpdate.setString(1,device.getHardOffsets());
                         psUpdate.setString(2, device.getSoftOffsets());
                         psUpdate.setString(3, device.getUniqueID());
                         psUpdate.executeUpdate();

                        System.out.println("Updated offsets in db");
                    }
                    else {
                        statements.add(psInsert);
                        psInsert.setString(1,device.getUniqueID());
                        psInsert.setString(2,device.getHardOffsets());
                        psInsert.setString(3, device.getSoftOffsets());
                        psInsert.setString(4, device.getLimbName());
                        psInsert.setString(5, device.getLimbKey());
                        psInsert.executeUpdate();
                        System.out.println("Inserted new sensors and offsets in db");
                    }
                }
            }

            else
            {
                // limbname holds 10 characters, exactly the length of "rightUpper" and
                // "rightThigh". limbkey holds the single-character keys "0" to "4".
                dbOperate.execute("create table offsets(id varchar(30), hard varchar(500), soft varchar(1000), limbname varchar(10),  limbkey varchar(2))");
                for(BleDevice device : calibrDevices) {

                    psInsert = conn.prepareStatement("insert into offsets values(?, ?, ?, ?, ?)");
                    statements.add(psInsert);

                    psInsert.setString(1,device.getUniqueID());
                    psInsert.setString(2,device.getHardOffsets());
                    psInsert.setString(3, device.getSoftOffsets());
                    psInsert.setString(4, device.getLimbName());
                    psInsert.setString(5, device.getLimbKey());
                    psInsert.executeUpdate();

                }
                System.out.println("Created table and added offsets to db");
            }

            //for debugging
            for(BleDevice device : calibrDevices) {
                System.out.println("id: " + device.getUniqueID());
                System.out.println("hard: " + device.getHardOffsets());
                System.out.println("soft: " + device.getSoftOffsets());
            }

                // Autocommit is off, so no row is written unless every statement above succeeds
                // and this commit runs.
                conn.commit(); //commit changes made to database

                closeDB(); //close database connection

        } // end try
        catch (SQLException e) {
            e.printStackTrace();
            printSQLException(e);
            // Nothing of this save is kept, and the connection can then close.
            try {
                if (conn != null)
                    conn.rollback();
            } catch (SQLException sqle) {
                printSQLException(sqle);
            }
        } // end catch

        finally {
            releaseAssets();
        }
     }


    @Override
    public HashMap<String, BleRTDevice> retrieveOffsets() {

        HashMap<String, BleRTDevice> retOffsets = new HashMap<String, BleRTDevice>();
        try
        {
            /*
             * The connection specifies create=true to cause the database to be created. To remove the database,
             * remove the directory modulesDB and its contents. The directory modulesDB will be created under the directory
             * that the system property derby.system.home points to, or the current directory if derby.system.home is not set.
             */
            conn = DriverManager.getConnection(this.protocol + this.dbName + ";create=true");

            // A missing table, including in a freshly created database, yields an empty map.
            if(tableExists(conn)){
                this.psQuery = conn.prepareStatement("SELECT id, hard, soft, limbname, limbkey FROM offsets WHERE id LIKE ? ");
                for(Map.Entry<String, String> entry : HandleToAddress.entrySet()) {
                    statements.add(dbOperate);
                    psQuery.setString(1, entry.getValue() + "%"); //add wildcard so that all 5 modules can be identified from a single base address
                    rs = psQuery.executeQuery();
                    String handle = entry.getKey();
                    BleRTDevice sensor;
                    while (rs.next()) {
                        sensor = new BleRTDevice();
                        sensor.setUniqueID(rs.getString("id")); //set unique id
                        sensor.setHardOffsets(rs.getString("hard")); // set hard offsets
                        sensor.setSoftOffsets(rs.getString("soft")); //set soft offsets
                        sensor.setLimbName(rs.getString("limbname")); // set limb name
                        sensor.setLimbKey(rs.getString("limbkey")); //set limb id
                        // Result keys have the form "<handle>-<limb key>", e.g. handle "H" and key
                        // "2" give "H-2". The stored id keeps the base address instead.
                        String dataKey = handle + "-" + sensor.getLimbKey();
                        retOffsets.put(dataKey, sensor);
                    }
                }

            }

            else {
                System.out.println("Error, table does not exist");
            }

            this.closeDB(); //close database connection

        }
        catch (SQLException e) {
            e.printStackTrace();
            printSQLException(e);
        } // end catch

        finally {
            this.releaseAssets();
        }

        return retOffsets;

    }

    private void closeDB() {
        // In embedded mode, an application should shut down the database.
        // If the application fails to shut down the database explicitly,
        // the database does not shut down until all its connections are closed.

             /*
         * Shutting down one database throws SQLState 08006 with error code 45000 to confirm
         * success (XJ015 and 50000 confirm the whole system's shutdown).
         */
        try {
            DriverManager.getConnection(this.protocol + this.dbName + ";shutdown=true");
        } catch (SQLException se) {
            // Only SQLState 08006 with error code 45000 is reported as a normal shutdown. Any
            // other exception, including other shutdown states, is printed as a failure.
            if ( se.getErrorCode() == 45000 && "08006".equals(se.getSQLState()) ) {
                System.out.println("Derby shut down normally");
            } else {
                System.err.println("Derby did not shut down normally");
                printSQLException(se);
            }
        }

    }

    /**
     * Fields are nulled after closing so later calls on the same object start fresh.
     */
    private void releaseAssets() {
        // Release all open resources to avoid unnecessary memory usage

        //ResultSet
            try {
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
            } catch (SQLException sqle) {
               printSQLException(sqle);
           }

        //Statements and PreparedStatements
        // The list is drained from the front and each entry closed once; null entries are skipped.
        while(!statements.isEmpty()) {

            Statement st = statements.remove(0);
            try {
                if (st != null) {
                    st.close();
                }
            } catch (SQLException sqle) {
                printSQLException(sqle);
            }
        }

        //Connection
        try {
            if (conn != null) {
                conn.close();
                conn = null;
            }
        } catch (SQLException sqle) {
            printSQLException(sqle);
        }


    }

    private boolean tableExists(Connection targetDB) throws SQLException {
        DatabaseMetaData dbmeta = targetDB.getMetaData();

        ResultSet rs = dbmeta.getTables(null,null, null, new String[] {"TABLE"});

        while (rs.next()) {

            // Derby stores unquoted names in upper case, so the name is lower-cased before
            // comparing. A table named offsets in any schema matches.
            String table = rs.getString("TABLE_NAME").toLowerCase();
            if(table.equals("offsets"))
                return true;
        }
        return false;
    }



    private void printSQLException(SQLException e)
    {
        // Unwraps the entire exception chain to unveil the real cause of the
        // Exception.
        while (e != null)
        {
            System.err.println("\n----- SQLException -----");
            System.err.println("  SQL State:  " + e.getSQLState());
            System.err.println("  Error Code: " + e.getErrorCode());
            System.err.println("  Message:    " + e.getMessage());

            e = e.getNextException();
        }
    }


}

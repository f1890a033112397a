package com.teldetro.pos.stubs;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * Stand-in for the SQL Server that background sync talks to: a JDBC driver that answers the jTDS
 * URL of host {@link #HOST} with an in-memory H2 database in MSSQLServer mode. start() lays the dbo
 * sync tables out in the shape ServerSyncSchemaManager builds (sequence strategy); server_version
 * takes the next sequence value on insert, as the sync trigger gives it.
 */
public final class SqlServerStandIn extends org.h2.Driver {
    public static final String HOST = "sqlserver.test";
    private static final String H2_URL = "jdbc:h2:mem:sqlserver;MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;"
            + "CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1";
    private static final String SYNC = "[sync_id] UNIQUEIDENTIFIER NULL, [updated_at] DATETIME2(3) NULL,"
            + " [updated_by] NVARCHAR(255) NULL, [sync_status] NVARCHAR(50) NULL, [is_deleted] BIT NULL,"
            + " [row_version] BIGINT NULL, [server_version] BIGINT DEFAULT NEXT VALUE FOR [dbo].[SyncVersionSequence]";

    private static boolean registered;

    /** Registers the driver once and returns a connection to fresh, empty server tables. */
    public static synchronized Connection start() throws SQLException {
        if (!registered) DriverManager.registerDriver(new SqlServerStandIn());
        registered = true;
        Connection connection = new org.h2.Driver().connect(H2_URL, new Properties());
        Statement statement = connection.createStatement();
        statement.execute("DROP ALL OBJECTS");
        statement.execute("CREATE SCHEMA [dbo]");
        statement.execute("CREATE SEQUENCE [dbo].[SyncVersionSequence] START WITH 1");
        statement.execute("CREATE TABLE [dbo].[product_catalog] ([_id] INT NOT NULL PRIMARY KEY, [name] NVARCHAR(100) NULL,"
                + " [barcode] NVARCHAR(100) NULL, [unit_price] DECIMAL(18,2) NULL, [status] NVARCHAR(10) NULL,"
                + " [pic] NVARCHAR(MAX) NULL, [cost] DECIMAL(18,2) NULL, [costauto] INT NULL, [salegood] INT NULL,"
                + " [sysupdate] DATETIME2(3) NULL, [ptype] NVARCHAR(100) NULL, [sync_id] NVARCHAR(50) NULL,"
                + " [updated_at] DATETIME2(3) NULL, [updated_by] NVARCHAR(255) NULL, [sync_status] NVARCHAR(50) NULL,"
                + " [is_deleted] INT NULL, [row_version] BIGINT NULL,"
                + " [server_version] BIGINT DEFAULT NEXT VALUE FOR [dbo].[SyncVersionSequence])");
        statement.execute("CREATE TABLE [dbo].[sale] ([client_sale_id] INT NOT NULL, [status] NVARCHAR(40) NULL,"
                + " [payment] NVARCHAR(50) NULL, [total] DECIMAL(18,4) NULL, [start_time] DATETIME2(3) NULL,"
                + " [end_time] DATETIME2(3) NULL, [orders] INT NULL, [cust_id] INT NULL, [order_type] INT NULL,"
                + " [creditcard] NVARCHAR(100) NULL, [mrecive] DECIMAL(18,4) NULL, [mreturn] DECIMAL(18,4) NULL,"
                + " [discount] DECIMAL(18,4) NULL, [amount_before_vat] DECIMAL(18,4) NULL, [vat_rate] DECIMAL(18,4) NULL,"
                + " [vat_amount] DECIMAL(18,4) NULL, [pos] NVARCHAR(100) NOT NULL, " + SYNC + ","
                + " [server_id] BIGINT IDENTITY(1,1) NOT NULL, CONSTRAINT [PK_sale] PRIMARY KEY ([server_id]))");
        statement.execute("CREATE UNIQUE INDEX [UX_sale_pos_client_sale_id] ON [dbo].[sale]([pos],[client_sale_id])");
        statement.execute("CREATE TABLE [dbo].[sale_lineitem] ([client_lineitem_id] INT NOT NULL, [sale_id] INT NULL,"
                + " [product_id] INT NULL, [quantity] DECIMAL(18,4) NULL, [unit_price] DECIMAL(18,4) NULL,"
                + " [unit_cost] DECIMAL(18,4) NULL, [pos] NVARCHAR(100) NOT NULL, [barcode] NVARCHAR(100) NULL,"
                + " [product_name] NVARCHAR(255) NULL, " + SYNC + ", [server_lineitem_id] BIGINT IDENTITY(1,1) NOT NULL,"
                + " [server_sale_id] BIGINT NOT NULL, CONSTRAINT [PK_sale_lineitem] PRIMARY KEY ([server_lineitem_id]),"
                + " CONSTRAINT [FK_sale_lineitem_sale_server] FOREIGN KEY([server_sale_id]) REFERENCES [dbo].[sale]([server_id]))");
        statement.execute("CREATE UNIQUE INDEX [UX_sale_lineitem_pos_client_lineitem_id] ON [dbo].[sale_lineitem]([pos],[client_lineitem_id])");
        statement.close();
        return connection;
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith("jdbc:jtds:sqlserver://" + HOST + "/");
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        return acceptsURL(url) ? super.connect(H2_URL, new Properties()) : null;
    }
}

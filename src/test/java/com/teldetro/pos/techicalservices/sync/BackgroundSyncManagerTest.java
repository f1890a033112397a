/*
 * Drives BackgroundSyncManager and the legacy Syn* classes against a SqlServerStandIn connection
 * and the app's SQLite database, through Robolectric. managerOn saves the server row in the local
 * database and clears ConnectionManager, so each run has to read the saved settings, and it swaps
 * in a schema step that only checks whether each table exists. The tests cover pushing the pending
 * queue and pulling with a server_version cursor, image downloads and their failure log, an
 * unreachable server, sale reconciliation, keeping an unpushed image on pull, and the legacy
 * customer, lot and stock calls. They check results by querying both sides, often through the
 * scalar helper.
 */
package com.teldetro.pos.techicalservices.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;
import com.teldetro.pos.domain.inventory.CustomerCatalog;
import com.teldetro.pos.domain.inventory.Inventory;
import com.teldetro.pos.domain.inventory.Product;
import com.teldetro.pos.domain.inventory.ProductCatalog;
import com.teldetro.pos.domain.sale.Register;
import com.teldetro.pos.license.LicenseManager;
import com.teldetro.pos.license.MachineIdProvider;
import com.teldetro.pos.techicalservices.AndroidDatabase;
import com.teldetro.pos.techicalservices.ConnectionManager;
import com.teldetro.pos.techicalservices.SynCustomer;
import com.teldetro.pos.techicalservices.SynOutLot;
import com.teldetro.pos.techicalservices.SynProductLot;
import com.teldetro.pos.techicalservices.SynSale;
import com.teldetro.pos.techicalservices.SynSaleLineItem;
import com.teldetro.pos.techicalservices.SynSaleStock;
import com.teldetro.pos.stubs.SqlServerStandIn;
import com.teldetro.pos.techicalservices.sale.SaleDaoAndroid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Map;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class BackgroundSyncManagerTest {

    /**
     * Robolectric's application, shared by the database, the repository and the manager.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Reads and writes the local sync state: the queue, the cursor, the enabled switch and the
     * status.
     */
    private final BackgroundSyncRepository repository = new BackgroundSyncRepository(app);

    /** The manager on a server; its schema step, which needs SQL Server's catalog, reports the tables there ready. */
    private BackgroundSyncManager managerOn(String server) {
        // Saves host "pos"/"sa"/"secret" as the server row that a sync run reads back.
        new SaleDaoAndroid(new AndroidDatabase(app)).updatedbserver(server, "pos", "sa", "secret");
        // As at the application's start nothing has configured the connection: a run reads the saved row.
        ConnectionManager.configure("", "", "", "");
        // A singleton, so the schema manager set below stays on the instance that the tests use.
        BackgroundSyncManager manager = BackgroundSyncManager.getInstance(app);
        // This override marks a table ready only when it already exists on the server, and it
        // never creates or alters anything.
        manager.schemaManager = new ServerSyncSchemaManager() {
            @Override
            public SchemaCheckResult ensureSyncSchema(Connection connection, Map<String, ClientTableSchema> clientSchemas) {
                SchemaCheckResult result = new SchemaCheckResult();
                try {
                    for (SyncTableDefinition table : SyncTableDefinition.SYNC_TABLES) {
                        // Only tables found on the server are added as ready; any others are left
                        // out of the result.
                        if (tableExists(connection, table.serverTableName)) result.addReady(table.serverTableName);
                    }
                } catch (SQLException e) {
                    // The overridden method declares no checked exception, so the SQLException is
                    // wrapped.
                    throw new IllegalStateException(e);
                }
                return result;
            }
        };
        return manager;
    }

    /**
     * Returns the first column of the first row as a string, or null when the query returns no
     * rows.
     */
    private static String scalar(Connection server, String sql) throws SQLException {
        ResultSet rs = server.createStatement().executeQuery(sql);
        return rs.next() ? rs.getString(1) : null;
    }

    /**
     * All barcodes go into one sale, each as a new product at price 10 with quantity 2, so
     * sale(catalog, "a", "b") ends one sale with two line items at a fixed time.
     */
    private void sale(ProductCatalog catalog, String... barcodes) throws Exception {
        for (String barcode : barcodes) {
            catalog.addProduct("Item " + barcode, barcode, 10.0, "", 4.0, 0, 1, "m1");
            Register.getInstance().addItem(catalog.getProductByBarcode(barcode), 2);
        }
        Register.getInstance().endSale("2026-01-02 10:00:00");
    }

    @Test
    public void pushesPendingRowsAndPullsNewerServerRows() throws Exception {
        Connection server = SqlServerStandIn.start();
        // A server-only row at server_version 1000, which the pull should bring to the device.
        server.createStatement().execute("INSERT INTO [dbo].[product_catalog] ([_id],[name],[barcode],[unit_price],[cost],"
                + "[status],[sync_id],[is_deleted],[row_version],[server_version]) VALUES (50,'Tea','885050',20,8,'ACTIVE','tea-1',0,1,1000)");
        ProductCatalog catalog = Inventory.getInstance().getProductCatalog();
        // Adding a product locally queues one pending product_catalog row, as the next assertion
        // confirms.
        catalog.addProduct("Rice", "885001", 12.5, "", 9.0, 0, 1, "m1");
        assertEquals(1, repository.pendingCount("product_catalog"));
        BackgroundSyncManager manager = managerOn(SqlServerStandIn.HOST);
        repository.setSyncEnabled(true);

        manager.runSync();

        // CONCAT renders the pushed price as 12.50, and the server marks the row SYNCED.
        assertEquals("Rice|12.50|SYNCED", scalar(server,
                "SELECT CONCAT([name],'|',[unit_price],'|',[sync_status]) FROM [dbo].[product_catalog] WHERE [barcode]='885001'"));
        assertEquals(0, repository.pendingCount());
        assertEquals("Tea", catalog.getProductByBarcode("885050").getName());
        SyncStatus status = manager.getStatus();
        assertEquals("", status.lastError);
        assertEquals(1, status.pushedCount);
        // The pull cursor moves to the highest server_version it saw, which here is 1000.
        assertEquals(1000L, repository.lastServerVersion());

        // Only rows above the cursor come back: a second run pulls nothing.
        manager.runSync();
        assertEquals(0, manager.getStatus().pulledCount);
    }

    @Test
    public void pulledImageUrlsAreDownloadedAndFailuresLogged() throws Exception {
        Connection server = SqlServerStandIn.start();
        // A 2×2 PNG; its bytes are later compared with the downloaded file.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        // Port 0 lets the system pick a free port, which is read back from getAddress.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /tea.png is served, so the request for /soap.png gets a 404 from the HTTP server.
        http.createContext("/tea.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        http.start();
        String images = "http://127.0.0.1:" + http.getAddress().getPort();
        server.createStatement().execute("INSERT INTO [dbo].[product_catalog] ([_id],[name],[barcode],[unit_price],[pic],"
                + "[status],[sync_id],[is_deleted],[row_version],[server_version]) VALUES (50,'Tea','885050',20,'" + images
                + "/tea.png','ACTIVE','tea-1',0,1,1000),(51,'Soap','885051',15,'" + images + "/soap.png','ACTIVE','soap-1',0,1,1001)");
        repository.setSyncEnabled(true);
        BackgroundSyncManager manager = managerOn(SqlServerStandIn.HOST);
        try {
            manager.runSync();

            ProductCatalog catalog = Inventory.getInstance().getProductCatalog();
            // A downloaded image is stored under files/product-images as "<product id>.img".
            File file = new File(app.getFilesDir(), "product-images/50.img");
            // On success the product's pic becomes the local file path.
            assertEquals(file.getAbsolutePath(), catalog.getProductById(50).getPic());
            assertArrayEquals(png.toByteArray(), Files.readAllBytes(file.toPath()));
            // On failure the product keeps the server URL.
            assertEquals(images + "/soap.png", catalog.getProductById(51).getPic());
            assertEquals(0, repository.pendingCount());
            // Each row reads product_id, sync_status, retry_count, image_version and server_value:
            // product 50 is SYNCED with no retries at version 1000, and product 51 is PENDING with
            // one retry and an empty version.
            assertEquals("[r=50 SYNCED 0 1000 " + images + "/tea.png, r=51 PENDING 1  " + images + "/soap.png]",
                    new AndroidDatabase(app).select("SELECT product_id||' '||sync_status||' '||retry_count||' '||image_version||' '"
                            + "||server_value AS r FROM product_image_sync ORDER BY product_id").toString());
            String log = ImageSyncDiagnosticLog.read(app);
            assertTrue(log, log.contains("event=ImageDownloaded product_id=50"));
            // (?s) lets .* cross line breaks, so the failure entry can carry other fields between
            // product_id and http_status.
            assertTrue(log, log.matches("(?s).*event=ImageDownloadFailed product_id=51 .* http_status=404 error=.*404.*"));
            // A tile whose file went missing asks for a sync, which fetches the image again.
            assertTrue(file.delete());
            manager.runSync();
            assertArrayEquals(png.toByteArray(), Files.readAllBytes(file.toPath()));
        } finally {
            // Stops the HTTP server even when an assertion fails.
            http.stop(0);
        }
    }

    @Test
    public void unreachableServerShowsTheErrorAndKeepsTheQueue() throws Exception {
        Inventory.getInstance().getProductCatalog().addProduct("Rice", "885001", 12.5, "", 9.0, 0, 1, "m1");
        // Nothing listens on port 1, so the connection is refused.
        BackgroundSyncManager manager = managerOn("localhost:1");

        // setEnabled starts syncing without waiting for the result, so the test polls the status
        // every 50 ms, for at most 20 seconds, until lastError is filled.
        manager.setEnabled(true);
        long deadline = System.currentTimeMillis() + 20000;
        while (manager.getStatus().lastError.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(50);

        SyncStatus status = manager.getStatus();
        assertTrue(status.lastError, status.lastError.contains("ConnectException"));
        // The failed run leaves the product's queue row in place.
        assertEquals(1, status.pendingCount);
        assertEquals(1, repository.getPendingQueue("product_catalog", 10).size());
        // A restart reads the switch back from the database.
        assertTrue(new BackgroundSyncRepository(app).getStatus().enabled);
        manager.setEnabled(false);
        assertFalse(new BackgroundSyncRepository(app).getStatus().enabled);
    }

    @Test
    public void reconciliationCountsAndResendsMissingThenAll() throws Exception {
        Connection server = SqlServerStandIn.start();
        BackgroundSyncManager manager = managerOn(SqlServerStandIn.HOST);
        ProductCatalog catalog = Inventory.getInstance().getProductCatalog();
        // Sale 1 has two line items.
        sale(catalog, "885001", "885002");
        // The forced resend pushes sale 1 as one completed document.
        assertEquals(1, manager.forceResendAllSaleData().documentsCompleted);
        // Sale 2, with one line item, is never pushed.
        sale(catalog, "885003");
        // Changing every server total makes sale 1 differ from its client copy.
        server.createStatement().execute("UPDATE [dbo].[sale] SET [total]=99");
        // A sale with client_sale_id 77 and this machine's id exists only on the server.
        server.createStatement().execute("INSERT INTO [dbo].[sale] ([client_sale_id],[total],[pos]) VALUES (77,5,'"
                + MachineIdProvider.getMachineId() + "')");

        BackgroundSyncManager.SaleReconciliation r = manager.inspectSaleData();
        // Client 2 sales with 3 lines; server 2 sales (sale 1 and 77) with 2 lines; client-only is
        // sale 2 with its 1 line; server-only is sale 77; and sale 1 is the one mismatch, with no
        // line mismatch.
        assertEquals("client 2/3, server 2/2, client-only 1/1, server-only 1, mismatch 1/0",
                "client " + r.clientSaleCount + "/" + r.clientLineItemCount + ", server " + r.serverSaleCount + "/"
                        + r.serverLineItemCount + ", client-only " + r.clientOnlySaleCount + "/" + r.clientOnlyLineItemCount
                        + ", server-only " + r.serverOnlySaleCount + ", mismatch " + r.mismatchSaleCount + "/" + r.mismatchLineItemCount);

        // Only the client-only sale 2 and its one line item are sent.
        r = manager.resendMissingSaleData();
        assertEquals(1, r.pushedSales);
        assertEquals(1, r.pushedLineItems);
        assertEquals(1, r.documentsCompleted);
        // Sends both client sales and all 3 of their line items again, which overwrites the
        // changed server total.
        r = manager.forceResendAllSaleData();
        assertEquals(2, r.pushedSales);
        assertEquals(3, r.pushedLineItems);
        r = manager.inspectSaleData();
        assertEquals(0, r.mismatchSaleCount + r.clientOnlySaleCount + r.clientOnlyLineItemCount);
        // 3 sales, because the server-only sale 77 stays, and 3 line items.
        assertEquals("3/3", scalar(server, "SELECT CONCAT((SELECT COUNT(*) FROM [dbo].[sale]),'/',"
                + "(SELECT COUNT(*) FROM [dbo].[sale_lineitem]))"));
        assertEquals(0, repository.pendingSalePushCount());
        // The manager keeps the result of the last inspection.
        assertEquals(r, manager.getLastSaleReconciliation());
    }

    @Test
    public void pullKeepsAnUnpushedJpegPayload() throws Exception {
        ProductCatalog catalog = Inventory.getInstance().getProductCatalog();
        // An inline image payload, as opposed to a URL.
        String jpeg = "/9j/" + "A".repeat(100);
        catalog.addProduct("Tea", "885050", 20.0, jpeg, 8.0, 0, 1, "m1");
        int id = catalog.getProductByBarcode("885050").getId();
        ContentValues row = new ContentValues();
        row.put("_id", id);
        row.put("name", "Tea");
        row.put("pic", "http://images.test/tea.png");
        row.put("server_version", 5L);

        // A server row whose pic is a URL arrives for the same _id while the local change is still
        // pending.
        repository.applyRowsFromServerDetailed("product_catalog", Collections.singletonList(row));

        // The local payload survives the pull, and the row stays queued for pushing.
        assertEquals(jpeg, catalog.getProductById(id).getPic());
        assertEquals(1, repository.pendingCount("product_catalog"));
    }

    @Test
    public void legacyCustomerSyncGoesBothWaysPastACustomerWithoutTimestamp() throws Exception {
        Connection server = SqlServerStandIn.start();
        // A legacy table without sync columns, matched by code and ordered by sysupdate.
        server.createStatement().execute("CREATE TABLE customer (code NVARCHAR(50), name NVARCHAR(100), sysupdate DATETIME)");
        // C001 has no timestamp, C004 is older than any local change, C005 is far in the future,
        // and C003 exists only on the server.
        server.createStatement().execute("INSERT INTO customer VALUES ('C001','Anan',NULL),"
                + "('C004','Srv4','2000-01-01 00:00:00'),('C005','Srv5','2999-01-01 00:00:00'),('C003','Srv3','2020-01-01 00:00:00')");
        CustomerCatalog customers = Inventory.getInstance().getCustomerCatalog();
        customers.addCustomer("Anan", "C001");
        customers.addCustomer("Boon", "C002");
        customers.addCustomer("Chai", "C004");
        customers.addCustomer("Dara", "C005");
        // The legacy classes connect through ConnectionManager's current settings, so they are set
        // directly here.
        ConnectionManager.configure(SqlServerStandIn.HOST, "pos", "sa", "secret");

        // The test expects 1 as the return, C002 inserted and C004 overwritten with the local
        // name, with C001's NULL timestamp not stopping the pass.
        assertEquals(1, new SynCustomer().synCustomerToServer());
        assertEquals("Boon", scalar(server, "SELECT name FROM customer WHERE code='C002'"));
        assertEquals("Chai", scalar(server, "SELECT name FROM customer WHERE code='C004'"));

        // C003 is added locally and C005's future-dated server name replaces the local one.
        assertEquals(1, new SynCustomer().synCustomerToMobile());
        assertEquals("Srv3", customers.getCustomerBycode("C003").getName());
        assertEquals("Srv5", customers.getCustomerBycode("C005").getName());
    }

    @Test
    public void legacyLotSyncSendsEveryLotKeepsStockOnFailureAndClosesConnections() throws Exception {
        Connection server = SqlServerStandIn.start();
        for (String table : new String[]{"stock", "sout"}) {
            // The same schema for stock and sout, each starting with one row for the first local
            // lot.
            server.createStatement().execute("CREATE TABLE " + table + " (id INT IDENTITY(1,1), product_id INT, quantity FLOAT,"
                    + " cost FLOAT, date_added DATETIME, pos NVARCHAR(100), barcode NVARCHAR(100))");
            server.createStatement().execute("INSERT INTO " + table + " (product_id,quantity,cost,date_added,pos,barcode)"
                    + " VALUES (1,1,9,'2026-01-02 10:00:00','pos1','885001')");
        }
        ProductCatalog catalog = Inventory.getInstance().getProductCatalog();
        catalog.addProduct("Rice", "885001", 12.5, "", 9.0, 0, 1, "m1");
        Product rice = catalog.getProductByBarcode("885001");
        // A stock of 10, from which the two out lots below take 1 each, leaving 8.
        catalog.countStockAddSum(rice.getId(), 10);
        AndroidDatabase database = new AndroidDatabase(app);
        for (String date : new String[]{"2026-01-02 10:00:00", "2026-01-03 10:00:00"}) {
            Inventory.getInstance().getStock().addOutProductLot(date, 1, rice, 9.0, "pos1");
            ContentValues lot = new ContentValues();
            lot.put("product_id", rice.getId());
            lot.put("quantity", 1.0);
            lot.put("cost", 9.0);
            lot.put("date_added", date);
            lot.put("pos", "pos1");
            lot.put("barcode", "885001");
            // A matching local stock row for each date, which synProductLotToServer sends.
            database.insert("stock", lot);
        }
        ConnectionManager.configure(SqlServerStandIn.HOST, "pos", "sa", "secret");
        // The session count before the legacy calls, which must match the count after them.
        String sessions = scalar(server, "SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS");

        assertEquals(1, new SynProductLot().synProductLotToServer());
        assertEquals(1, new SynOutLot().synProductLotToServer());
        // Each table ends with 2 rows, so each call added 1 row to the 1 already there.
        assertEquals("2/2", scalar(server, "SELECT CONCAT((SELECT COUNT(*) FROM stock),'/',(SELECT COUNT(*) FROM sout))"));
        // The server has no stock procedure here: the local stock stays as it is.
        assertEquals(-1, new SynSaleStock().synSaleStockToMobile());
        // 10 − 2 out lots = 8, unchanged by the failed pull.
        assertEquals(8.0, catalog.getStockSumById(rice.getId()), 0.001);
        new SynSaleStock().synSaleStockToServer("885001", 8.0);
        new SynSale().synSaleToServer();
        new SynSaleLineItem().synLineItemToServer();
        // An equal count means every connection opened by the calls above was closed again.
        assertEquals(sessions, scalar(server, "SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS"));
    }

    @Test
    public void noSyncStartsWithoutALicence() {
        assertFalse(LicenseManager.isSessionApproved());
        // No receiver for connectivity changes is registered, so no network change can start a
        // sync.
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).isEmpty());
    }
}

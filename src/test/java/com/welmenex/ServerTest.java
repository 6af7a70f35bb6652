/*
 * Gives each test class one StandInServer. It is started through TestServer before the first test,
 * so the app's API URLs point at it, and stopped after the last test.
 */
package com.welmenex;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import server.StandInServer;

/** A test class whose tests run against one stand-in server, started for the class. */
public abstract class ServerTest {

    protected static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }
}

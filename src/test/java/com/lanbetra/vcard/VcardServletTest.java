/*
 * Tests the vCard servlet from start to finish: each test gets a fresh Jetty server with an
 * in-memory connector serving the src/main/webapp app. Tests send raw HTTP text through send or
 * get and check the raw response for headers and card lines. The Before method starts the server
 * and the After method stops it, so a change one test makes to the servlet's setup does not carry
 * into another test.
 */
package com.lanbetra.vcard;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.eclipse.jetty.server.LocalConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs the servlet as web.xml registers it, in a Jetty web app reached through a local connector.
 */
public class VcardServletTest {

    private Server server;
    private LocalConnector connector;
    private WebAppContext webApp;

    @Before
    public void startServer() throws Exception {
        server = new Server();
        connector = new LocalConnector(server);
        server.addConnector(connector);
        // The resource path is relative, so the tests must run with the project root as working
        // directory.
        webApp = new WebAppContext("src/main/webapp", "/");
        server.setHandler(webApp);
        server.start();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    /** Sends a raw request and answers the raw response, checked to be a 200. */
    private String send(String request) throws Exception {
        String response = connector.getResponse(request);
        assertTrue(response, response.startsWith("HTTP/1.1 200 "));
        return response;
    }

    private String get(String query) throws Exception {
        // An HTTP/1.0 request line needs no Host header.
        return send("GET /vcard?" + query + " HTTP/1.0\r\n\r\n");
    }

    @Test
    public void getAnswersCardFromQueryString() throws Exception {
        String response = get("firstName=Ann&secondName=Lee&cellPhone=555"
                + "&url=http://ann.test&workEmail=ann@lee.test&note=Hi%0D%0Athere");
        assertTrue(response, response.contains("\r\nContent-Type: text/x-vCard; charset=UTF-8\r\n"));
        assertTrue(response, response.contains("\r\nContent-Disposition: attachment; filename=vcard.vcf\r\n"));
        // The card is everything after the blank line that ends the response headers.
        String card = response.substring(response.indexOf("\r\n\r\n") + 4);
        assertTrue(card, card.startsWith("BEGIN:VCARD\r\nVERSION:3.0\r\n"));
        // The %0D%0A line break in the note is expected to come back escaped as a literal
        // backslash-n on a single NOTE line.
        assertTrue(card, card.endsWith("FN:Ann Lee\r\nN:Lee;Ann\r\nURL:http://ann.test\r\nNOTE:Hi\\nthere\r\n"
                + "EMAIL;TYPE=INTERNET,PREF:ann@lee.test\r\nTEL;TYPE=VOICE,CELL:555\r\nEND:VCARD\r\n"));
    }

    @Test
    public void postAnswersCardFromFormBody() throws Exception {
        String body = "firstName=Bob&note=Posted";
        String response = send("POST /vcard HTTP/1.0\r\n"
                + "Content-Type: application/x-www-form-urlencoded\r\n"
                + "Content-Length: " + body.length() + "\r\n\r\n" + body);
        assertTrue(response, response.endsWith("\r\nFN:Bob\r\nN:Bob\r\nNOTE:Posted\r\nEND:VCARD\r\n"));
    }

    @Test
    public void initParameterWinsOverRequestValue() throws Exception {
        // The init parameter is set on the holder registered as "vcard" after start, and before
        // this test's first request.
        webApp.getServletHandler().getServlet("vcard").setInitParameter("firstName", "Init");
        String card = get("firstName=Request");
        assertTrue(card, card.contains("\r\nFN:Init\r\nN:Init\r\n"));
        assertFalse(card, card.contains("Request"));
    }

    @Test
    public void namesAndLeftOutValuesShapeTheCard() throws Exception {
        String card = get("secondName=Lee");
        assertTrue(card, card.contains("\r\nFN:Lee\r\nN:Lee\r\n"));
        card = get("url=http://x.test");
        // The check uses "\nN:" because "N:" alone would also match inside "FN:".
        assertFalse(card, card.contains("FN:") || card.contains("\nN:"));
        assertTrue(card, card.contains("\r\nURL:http://x.test\r\nEND:VCARD"));
    }
}

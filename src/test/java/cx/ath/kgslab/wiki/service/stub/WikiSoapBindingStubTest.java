/*
 * Calls every WikiService operation through the SOAP client against a wiki server on a free port.
 * The server is stopped in finally even when an assertion fails. The steps share one page and run
 * in order: put it with a password, read it, check a right and a wrong password, try a rejected
 * append, delete it, then confirm it is gone.
 */
package cx.ath.kgslab.wiki.service.stub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import cx.ath.kgslab.wiki.service.WikiServer;

import java.net.URL;
import java.rmi.RemoteException;

import org.junit.Test;

/**
 * SOAP クライアントで Wiki の各操作を呼び出す。
 */
public class WikiSoapBindingStubTest {

    @Test
    public void callsEachOperation() throws Exception {
        HttpServer server = WikiServer.start(0);
        try {
            // The locator returns a client bound to the given endpoint URL.
            WikiService service = new WikiServiceServiceLocator().getwiki(
                    new URL("http://localhost:" + server.getAddress().getPort() + "/wiki/services/wiki"));

            service.putPage("ページ", "本文", "secret");
            assertTrue(service.existsPage("ページ"));
            PageContent page = service.getPage("ページ");
            assertEquals("本文", page.getContent());
            assertNotNull(page.getLastModified());
            assertTrue(service.checkPassword("ページ", "secret"));
            assertFalse(service.checkPassword("ページ", "wrong"));
            try {
                // Appending to a protected page must fail. The server's exception arrives as a
                // RemoteException whose message is that exception's class name.
                service.appendPage("ページ", "追加");
                fail();
            } catch (RemoteException e) {
                assertEquals("cx.ath.kgslab.wiki.service.PageLockedException", e.getMessage());
            }
            service.deletePage("ページ");
            assertFalse(service.existsPage("ページ"));
            // Only a non-empty upload path is required; its value is not checked.
            assertTrue(service.getUploadPath().length() > 0);
        } finally {
            server.stop(0);
        }
    }
}

/*
 * Tests WikiMailet against a live wiki. One HTTP wiki server is started on a free port for the
 * whole class and is reached over SOAP through WikiService. Each test builds a new MailServer
 * configured with wikiUri and usually address. It delivers one message from user@localhost, then
 * checks the single reply and the page left in the wiki. Pages persist in the shared server
 * between tests, and each test works on a different title.
 */
package cx.ath.kgslab.wiki.mailet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import cx.ath.kgslab.wiki.service.WikiServer;
import cx.ath.kgslab.wiki.service.stub.PageContent;
import cx.ath.kgslab.wiki.service.stub.WikiService;
import cx.ath.kgslab.wiki.service.stub.WikiServiceServiceLocator;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.mailet.Mail;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * メールサーバのスタンドインから WikiMailet へメールを配送し、Wiki と返信を確かめる。
 */
public class WikiMailetTest {

    private static HttpServer wikiServer;

    private static String wikiUri;

    private static WikiService wiki;

    @BeforeClass
    public static void startWiki() throws Exception {
        // Port 0 lets the system pick a free port; the port actually bound is read back on the
        // next line.
        wikiServer = WikiServer.start(0);
        // wikiUri ends in "/wiki/"; the mailet receives it, and the SOAP endpoint is wikiUri plus
        // "services/wiki".
        wikiUri = "http://localhost:" + wikiServer.getAddress().getPort() + "/wiki/";
        wiki = new WikiServiceServiceLocator().getwiki(new URL(wikiUri + "services/wiki"));
    }

    @AfterClass
    public static void stopWiki() {
        wikiServer.stop(0);
    }

    /**
     * 件名と本文のメールを user@localhost から配送し、ただ一通の返信を返す。
     */
    private MimeMessage deliver(String address, String subject, Object body) throws Exception {
        // A null address leaves the "address" parameter out of the mailet's configuration.
        Properties params = new Properties();
        params.setProperty("wikiUri", wikiUri);
        if (address != null) {
            params.setProperty("address", address);
        }
        // A new MailServer per delivery starts with an empty sent list, so the count of one below
        // covers this message only.
        MailServer server = new MailServer(params);
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
        message.setFrom(new InternetAddress("user@localhost"));
        message.setSubject(subject, "UTF-8");
        // A MimeMultipart body is used as is; any other body must be a String and is sent as UTF-8
        // text.
        if (body instanceof MimeMultipart) {
            message.setContent((MimeMultipart) body);
        } else {
            message.setText((String) body, "UTF-8");
        }
        Mail mail = server.deliver(message);
        // The mailet must set the incoming mail's state to "ghost", which ends its processing.
        assertEquals("ghost", mail.getState());
        assertEquals(1, server.sent.size());
        MimeMessage reply = server.sent.get(0);
        // The reply must go back to the original sender.
        assertEquals("user@localhost", InternetAddress.toString(reply.getRecipients(Message.RecipientType.TO)));
        return reply;
    }

    @Test
    public void appendsTextAndRepliesWithNewPage() throws Exception {
        // From the subject "[APPEND] 日記 追記" only "日記" becomes the title, as the getPage call below
        // shows, and "追記" is not part of it.
        MimeMessage reply = deliver("wiki@localhost", "[APPEND] 日記 追記", "今日の出来事");
        PageContent page = wiki.getPage("日記");
        assertEquals("今日の出来事", page.getContent());
        assertEquals("wiki@localhost", InternetAddress.toString(reply.getFrom()));
        // The subject is "modified:", the title, a space and the page's stored Date in toString
        // form, so it matches only if the reply uses that same stored time.
        assertEquals("modified:日記 " + page.getLastModified(), reply.getSubject());
        // The page started empty, so its full content after the append equals the mail text. The
        // reply shows that content after the "----" line.
        assertEquals("ページ内容の追加に成功しました。\n以下の内容に編集されました。\n----\n今日の出来事", reply.getContent());
    }

    @Test
    public void appendsTextPartAndUploadsAttachment() throws Exception {
        // The 0xff byte checks that the binary data reaches the upload without change.
        byte[] data = {0, 1, 2, (byte) 0xff};
        MimeBodyPart plain = new MimeBodyPart();
        plain.setText("写真を添付", "UTF-8");
        MimeBodyPart html = new MimeBodyPart();
        html.setText("<p>写真を添付</p>", "UTF-8", "html");
        // The plain and HTML versions are sent together, and the page must receive only the
        // text/plain wording.
        MimeMultipart alternative = new MimeMultipart("alternative");
        alternative.addBodyPart(plain);
        alternative.addBodyPart(html);
        MimeBodyPart text = new MimeBodyPart();
        text.setContent(alternative);
        MimeBodyPart attachment = new MimeBodyPart();
        attachment.setDataHandler(new DataHandler(new ByteArrayDataSource(data, "application/octet-stream")));
        attachment.setFileName("photo.bin");
        // The outer multipart has the default "mixed" subtype and holds the text part followed by
        // the attachment.
        MimeMultipart multipart = new MimeMultipart();
        multipart.addBodyPart(text);
        multipart.addBodyPart(attachment);
        deliver("wiki@localhost", "[APPEND] 写真", multipart);
        assertEquals("写真を添付", wiki.getPage("写真").getContent());
        assertArrayEquals(data, Files.readAllBytes(new File(wiki.getUploadPath(), "写真/photo.bin").toPath()));
    }

    @Test
    public void repliesWithPage() throws Exception {
        // A null password leaves the page unprotected.
        wiki.putPage("FrontPage", "ようこそ", null);
        MimeMessage reply = deliver("wiki@localhost", "[GET] FrontPage", "");
        // A GET reply's subject has no prefix: just the title, a space and the last-modified time.
        // The body is the page content.
        assertEquals("FrontPage " + wiki.getPage("FrontPage").getLastModified(), reply.getSubject());
        assertEquals("ようこそ", reply.getContent());
    }

    @Test
    public void repliesWithErrorFromPostmasterToOtherSubject() throws Exception {
        // No address parameter and no bracketed tag in the subject: the reply comes from
        // postmaster and its subject is "error:" plus the original subject.
        MimeMessage reply = deliver(null, "hello", "");
        assertEquals("postmaster@localhost", InternetAddress.toString(reply.getFrom()));
        assertEquals("error:hello", reply.getSubject());
        assertEquals("処理できないメールです。", reply.getContent());
    }

    @Test
    public void repliesWithErrorToLockedPage() throws Exception {
        // A password protects the page, so the append below must fail and leave the content as it
        // was.
        wiki.putPage("Locked", "保護", "secret");
        MimeMessage reply = deliver("wiki@localhost", "[APPEND] Locked", "追加");
        assertEquals("error:[APPEND] Locked", reply.getSubject());
        assertEquals("ページがロックされています。", reply.getContent());
        assertEquals("保護", wiki.getPage("Locked").getContent());
    }
}

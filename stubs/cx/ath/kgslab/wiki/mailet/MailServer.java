package cx.ath.kgslab.wiki.mailet;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.mailet.Mail;
import org.apache.mailet.MailAddress;
import org.apache.mailet.base.test.FakeMail;
import org.apache.mailet.base.test.FakeMailContext;
import org.apache.mailet.base.test.FakeMailetConfig;

/**
 * メールサーバのスタンドイン: WikiMailet を読み込んでメールを配送し、
 * メーラが送ったメールを保持して表示する。
 */
public class MailServer extends FakeMailContext {

    /** メーラが送ったメール */
    public final List<MimeMessage> sent = new ArrayList<MimeMessage>();

    private final WikiMailet mailet = new WikiMailet();

    /**
     * @param params メーラの初期化パラメータ (wikiUri, address, smtpHost)
     */
    public MailServer(Properties params) throws MessagingException {
        mailet.init(new FakeMailetConfig("WikiMailet", this, params));
    }

    public MailAddress getPostmaster() {
        try {
            return new MailAddress("postmaster@localhost");
        } catch (MessagingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Unlike a real mailet container, which queues the message for delivery, this stub only keeps
     * it in sent and prints it.
     */
    public void sendMail(MimeMessage message) throws MessagingException {
        sent.add(message);
        try {
            System.out.println("To: " + InternetAddress.toString(message.getRecipients(Message.RecipientType.TO))
                    + "\nFrom: " + InternetAddress.toString(message.getFrom())
                    + "\nSubject: " + message.getSubject() + "\n\n" + message.getContent() + "\n");
        } catch (IOException e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }

    /**
     * From のアドレスを差出人としてメールをメーラへ渡す。
     */
    public Mail deliver(MimeMessage message) throws MessagingException {
        final MailAddress sender = new MailAddress((InternetAddress) message.getFrom()[0]);
        Mail mail = new FakeMail(message) {
            public MailAddress getSender() {
                return sender;
            }
        };
        mailet.service(mail);
        return mail;
    }

    /**
     * 引数: name=value は初期化パラメータ、それ以外は配送するメッセージファイル (RFC 822)。
     */
    public static void main(String[] args) throws Exception {
        Properties params = new Properties();
        List<String> files = new ArrayList<String>();
        for (String arg : args) {
            int idx = arg.indexOf('=');
            if (idx > 0) {
                params.setProperty(arg.substring(0, idx), arg.substring(idx + 1));
            } else {
                files.add(arg);
            }
        }
        MailServer server = new MailServer(params);
        for (String file : files) {
            InputStream in = new FileInputStream(file);
            try {
                server.deliver(new MimeMessage(Session.getInstance(new Properties()), in));
            } finally {
                in.close();
            }
        }
    }
}

/*
 * Handles incoming mail as commands against a wiki. A subject starting with [APPEND] appends the
 * body text to the named page and uploads attachment parts over HTTP, a subject starting with
 * [GET] mails the page text back, and any other subject gets an error reply. init reads the wiki
 * base URL, SMTP host and reply address from mailet parameters, and it must run before service
 * because getService, upload and createMessage depend on the fields it sets. Replies are built by
 * createMessage and handed to the mailet context. When no exception is rethrown, the incoming mail
 * is then set to ghost so it goes no further.
 */
package cx.ath.kgslab.wiki.mailet;

import cx.ath.kgslab.util.MultipartOutputStream;
import cx.ath.kgslab.wiki.service.stub.PageContent;
import cx.ath.kgslab.wiki.service.stub.WikiService;
import cx.ath.kgslab.wiki.service.stub.WikiServiceServiceLocator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.ParseException;
import javax.xml.rpc.ServiceException;

import org.apache.mailet.base.GenericMailet;
import org.apache.mailet.Mail;
import org.apache.mailet.MailAddress;

public class WikiMailet extends GenericMailet {
    
    /**
     * Path of the SOAP endpoint relative to the wiki base URL. init appends it to a configured
     * wikiUri, and otherwise strips its length from the end of the locator's default address.
     */
    private static final String SERVICE_PATH = "services/wiki";
    
    /**
     * service checks APPEND and GET with case-sensitive startsWith, so the page title is whatever
     * follows the prefix in the subject.
     */
    private static final String APPEND = "[APPEND]";
    private static final String MODIFY = "[MODIFY]";
    private static final String GET = "[GET]";
    
    /**
     * Base URL of the wiki that upload resolves upload.do against. init sets it either from
     * wikiUri or from the locator's default address.
     */
    private URL jajawikiUri = null;
    /**
     * Explicit SOAP endpoint, set only when wikiUri is configured. When it is null, getService
     * falls back to the locator's built-in address.
     */
    private URL serviceUri = null;
    private WikiServiceServiceLocator locater = null;
    
    /**
     * Mail session properties built in init that carry mail.smtp.host for every reply session.
     */
    private Properties props = null;

    /**
     * Sender address for replies. If the address parameter is absent, createMessage fills this
     * field with the postmaster address on first use and keeps it.
     */
    private InternetAddress serviceAddress = null;
    

    
    
    /**
     * The content is read before the sender is checked, so an unreadable body fails the mail with
     * a MessagingException. Replies go to the envelope sender, not to the From header.
     */
    public void service(Mail mail) throws MessagingException { 
        
        MimeMessage message = mail.getMessage();
        Object content = null;
        try {
            content = message.getContent();
        } catch (IOException e1) {
            log(e1.getMessage());
            throw new MessagingException(e1.getMessage(), e1);
        }
        
        String subject = message.getSubject();
        
        MailAddress sender = mail.getSender();
        if( sender == null ) {
            // 差出人のないメール (エラー通知など) には返信できないので、処理せずに捨てる
            mail.setState("ghost");
            return;
        }
        
        try {
            // A null subject falls through to the error reply, whose subject then reads
            // error:null.
            if (subject != null && subject.startsWith(APPEND)) {
                append(subject, sender, content);
            } else if (subject != null && subject.startsWith(GET)) {
                get(subject, sender, content);
            } else {
                MimeMessage mimeMessage = createMessage(sender, "error:" + subject, "処理できないメールです。");
                getMailetContext().sendMail(mimeMessage);
            }
            
        } catch (ParseException e) {
            log(e.getMessage());
            throw new MessagingException(e.getMessage(), e);
        } catch (ServiceException e) {
            log(e.getMessage());
            throw new MessagingException(e.getMessage(), e);
        } catch (MalformedURLException e) {
            log(e.getMessage());
            throw new MessagingException(e.getMessage(), e);
        } catch (RemoteException e) {
            
            // Remote failures are answered to the sender instead of failing the mail. The fault
            // message is compared with two exception class names and replaced by a Japanese
            // explanation; any other message is sent unchanged. After the reply, control reaches
            // the ghost state below.
            String errorMessage = e.getMessage();
            
            log(errorMessage);
            
            if(
                "cx.ath.kgslab.wiki.service.PageLockedException".equals(errorMessage) 
            ) {
                errorMessage = "ページがロックされています。";
            } else if(
                "cx.ath.kgslab.wiki.service.PageModifiedException".equals(errorMessage) 
            ) {
                errorMessage = "ページが編集されています。ページを取得しなおして、編集しなおしてください。";
            } 
            
	        MimeMessage mimeMessage = createMessage(sender, "error:" + subject, errorMessage);
            getMailetContext().sendMail(mimeMessage);
        } catch (IOException e) {
            log(e.getMessage());
            throw new MessagingException(e.getMessage(), e);
        }
        
        // Reached only when the command or the error reply finished without throwing. The rethrown
        // exceptions above leave the mail state unchanged.
        mail.setState("ghost");
        
    }

    private void get(String subject, MailAddress from, Object obj) throws ParseException, MessagingException, MalformedURLException, ServiceException, RemoteException {
        // The title is everything after [GET], trimmed, and embedded spaces are kept. For example,
        // "[GET]  Front Page " gives "Front Page". The message body is not used, and the reply
        // subject is the title followed by the page's last-modified value.
        String title = subject.substring( GET.length() ).trim();
        
        
        WikiService service = getService();
        PageContent page = service.getPage(title);
        String content = page.getContent();
        
        MimeMessage mimeMessage = createMessage(from, title+" "+page.getLastModified(),  content);
        getMailetContext().sendMail(mimeMessage);
    }
    
    private void append(String subject, MailAddress from, Object content )
    			   throws ParseException, MessagingException, MalformedURLException, ServiceException, IOException {
        
        String title = subject.substring( APPEND.length() ).trim();
        //タイトルの後ろに空白があるとき、そこだけを取り出す
        int idx = title.indexOf(' ');
        // The trimmed title cannot start with a space, so idx is either -1 or greater than 0. For
        // example, "FrontPage notes" gives idx 9 and title "FrontPage".
        if( idx > 0 ) {
            title = title.substring( 0, idx ).trim();
        }
        // Attachments are uploaded here, before appendPage runs. text stays null when a multipart
        // message has no inline text part.
        String text = parseMultipart(content, title);
        
        WikiService service = getService();
        service.appendPage( title, text );
        
        // The page is fetched again after the append, so the reply shows the stored content and
        // its new last-modified value.
        PageContent page = service.getPage( title );
        
        MimeMessage mimeMessage = createMessage( from, "modified:"+title+" "+page.getLastModified(),
                                                 "ページ内容の追加に成功しました。\n"+
                                                 "以下の内容に編集されました。\n"+
                                                 "----\n"+
                                                 page.getContent()
                                                );
        getMailetContext().sendMail(mimeMessage);
    }
    
    /**
     * 本文のテキストを返す。マルチパートの場合、本文以外のパートはページへアップロードする。
     */
    private String parseMultipart(Object content, String title) throws IOException, MessagingException {
        // Walks the parts in order and recurses into nested multiparts. A String part without a
        // file name counts as text, and every other part, including named text files, is streamed
        // to upload under the page title. Non-multipart content is returned through toString.
        String result = null;
        if(content instanceof Multipart) {
            Multipart part = (Multipart)content;
            int cnt = part.getCount();
            for( int i=0; i < cnt; i++ ) {
                BodyPart body = part.getBodyPart(i);
                Object bodyContent = body.getContent();
                if( bodyContent instanceof Multipart
                        || bodyContent instanceof String && body.getFileName() == null ) {
                    // 本文は最初のテキストのパートとし、入れ子のマルチパートからも取り出す
                    String text = parseMultipart(bodyContent, title);
                    // Only the first non-null text is kept. For example, with plain and HTML
                    // alternatives only the first part survives, while a nested multipart with no
                    // text returns null and leaves result open for a later part.
                    if( result == null ) {
                        result = text;
                    }
                } else {
                    // The part's decoded stream goes to upload, which reads it while writing the
                    // request body.
                    InputStream is = body.getInputStream();
                    upload( body.getFileName(), is, title );
                }
            }
        } else {
            result = content.toString();
        }
        
        return result;
    }
    
    /**
     * ファイルを upload.do へマルチパートで送信する。
     */
    public void upload(String fileName, InputStream is, String page)
    throws UnsupportedEncodingException, IOException {
        
        URL url = new URL(jajawikiUri, "upload.do");
        
        // The same boundary goes into the Content-Type header and into the stream writer, so the
        // server can split the fields.
        String boundary = MultipartOutputStream.createBoundary();
        
        URLConnection urlConn = MultipartOutputStream.createConnection(url);
        
        urlConn.setRequestProperty("Accept", "*/*");
        urlConn.setRequestProperty("Content-Type", MultipartOutputStream.getContentType(boundary));
        urlConn.setRequestProperty("Connection", "Keep-Alive");
        urlConn.setRequestProperty("Cache-Control", "no-cache");
        
        MultipartOutputStream out = null;
        try {
            // All request headers are set before getOutputStream, because a URLConnection accepts
            // no request properties once it is connected.
            out = new MultipartOutputStream(urlConn.getOutputStream(), boundary);
            
            // タイトル
            out.writeField("page", page);
            // ファイル
            out.writeFile("file",
                    "text/xml", fileName, is);
        } finally {
            if( out != null ) {
                // The request body is closed before the response is read.
                out.close();
            }
        }

        
        BufferedReader in = null;
        
        try {
            in = new BufferedReader(new InputStreamReader(urlConn.getInputStream(), "UTF-8"));
            String line = null;
            
            // The response is read to the end and discarded. Reading it completes the exchange,
            // and an HTTP error status surfaces as an IOException from getInputStream.
            while ((line = in.readLine()) != null) {
            }
        } finally {
            if( in != null) {
                in.close();
            }
        }
        
    }
    
    /**
     * WikiServiceServiceLocatorによってServiceを取り出す。
     * 
     * @return
     * @throws ServiceException
     */
    private WikiService getService() throws ServiceException {
        // Builds a new stub on every call. It points at serviceUri when one is configured and
        // otherwise at the locator's built-in address.
        if (serviceUri != null) {
            return locater.getwiki(serviceUri);
        } else {
            return locater.getwiki();
        }
    }

    /* (non-Javadoc)
     * @see org.apache.mailet.GenericMailet#init()
     */
    public void init() throws MessagingException {
        
        // Each parameter is trimmed first, so a value made only of spaces counts as absent.
        String uri = trim(getInitParameter("wikiUri"));
        
        locater = new WikiServiceServiceLocator();
        
        try {
            if( uri != null && uri.length() > 0 ) {
                jajawikiUri = new URL( uri );
                serviceUri = new URL( jajawikiUri, SERVICE_PATH );
                log(jajawikiUri.toExternalForm());
                log(serviceUri.toExternalForm());
            } else {
                // Without wikiUri, the base is the locator address with its trailing services/wiki
                // removed, which leaves a trailing slash. serviceUri stays null.
                uri = locater.getwikiAddress();
                uri = uri.substring(0, uri.length() - SERVICE_PATH.length() );
                jajawikiUri = new URL( uri );
                
                log(jajawikiUri.toExternalForm());
            }
        } catch (MalformedURLException e) {
            log("Error on init wikiUri.");
            log(e.getMessage());
            throw new MessagingException(e.getMessage(), e);
        }
        
        String smtpHost = trim(getInitParameter("smtpHost"));
        
        // System properties act as defaults behind this object, so the host put below takes
        // precedence over any system value.
        props = new Properties( System.getProperties() );
        
        if( smtpHost != null && smtpHost.length() > 0 ) {
            props.put( "mail.smtp.host", smtpHost );
        } else {
            props.put( "mail.smtp.host", "localhost" );
        }
        
        String addr = trim(getInitParameter("address"));
        if( addr != null && addr.length() > 0 ) {
            // An unparsable address throws AddressException, which is a MessagingException, and
            // that fails init.
            serviceAddress  = new InternetAddress(addr);
        }
    }
    
    /**
     * Null-tolerant trim used for the init parameters.
     */
    private String trim(String src) {
        if( src != null ) {
            src = src.trim();
        }
        return src;
    }

    private MimeMessage createMessage(MailAddress to, String subject, String content) throws MessagingException {
        // A fresh session is created for each reply from props.
        Session session = Session.getInstance(props, null);
        MimeMessage mimeMessage = new MimeMessage(session);
        
        if(serviceAddress == null) {
            serviceAddress = getMailetContext().getPostmaster().toInternetAddress();
        }
        mimeMessage.setFrom( serviceAddress );
        mimeMessage.setRecipients(Message.RecipientType.TO, new Address[]{to.toInternetAddress()} );
        // Subject and body are encoded as iso-2022-jp, and the header set below states the same
        // charset for the plain text body.
        mimeMessage.setSubject(subject, "iso-2022-jp");
        
        mimeMessage.setText(content, "iso-2022-jp" );
        
        mimeMessage.setHeader("Content-Type", "text/plain; charset=iso-2022-jp" ); 
        mimeMessage.setSentDate(new Date());
        
        return mimeMessage;
    }

    /* (non-Javadoc)
     * @see org.apache.mailet.Mailet#getMailetInfo()
     */
    public String getMailetInfo() {
        // Description reported to the mailet container.
        return "Wiki Mailet.";
    }


}

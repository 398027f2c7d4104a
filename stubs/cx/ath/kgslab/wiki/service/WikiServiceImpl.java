package cx.ath.kgslab.wiki.service;

import cx.ath.kgslab.wiki.service.stub.PageContent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Wiki Web アプリケーションのスタンドイン: ページをメモリに保持する SOAP サービス。
 */
public class WikiServiceImpl {

    /** アップロードされたファイルの保存先 */
    static final File UPLOAD_PATH;

    static {
        try {
            UPLOAD_PATH = Files.createTempDirectory("wiki-upload").toFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private final Map<String, PageContent> pages = new HashMap<String, PageContent>();

    private final Map<String, String> passwords = new HashMap<String, String>();

    public String getUploadPath() {
        return UPLOAD_PATH.getPath();
    }

    public boolean existsPage(String pageTitle) {
        return pages.containsKey(pageTitle);
    }

    /**
     * ページを返す。存在しないページは内容が空のページとして返す。
     */
    public PageContent getPage(String pageTitle) {
        PageContent page = pages.get(pageTitle);
        if (page == null) {
            page = new PageContent();
            page.setContent("");
        }
        return page;
    }

    /**
     * ページの内容を置き換える。password が渡されたとき、ページをそれで保護する。
     */
    public void putPage(String title, String contents, String password) {
        PageContent page = new PageContent();
        page.setContent(contents);
        page.setLastModified(new Date());
        pages.put(title, page);
        if (password != null && password.length() > 0) {
            passwords.put(title, password);
        }
    }

    /**
     * ページの末尾に内容を追加する。保護されたページへは PageLockedException を投げる。
     */
    public void appendPage(String pageTitle, String contents) throws PageLockedException {
        if (passwords.containsKey(pageTitle)) {
            throw new PageLockedException();
        }
        PageContent page = getPage(pageTitle);
        page.setContent(page.getContent() + contents);
        page.setLastModified(new Date());
        pages.put(pageTitle, page);
    }

    public void deletePage(String title) {
        pages.remove(title);
        passwords.remove(title);
    }

    public boolean checkPassword(String title, String password) {
        return password != null && password.equals(passwords.get(title));
    }
}

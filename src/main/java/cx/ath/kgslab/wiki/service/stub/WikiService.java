package cx.ath.kgslab.wiki.service.stub;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Wikiに対する操作のサービスを定義する。
 */
public interface WikiService extends Remote {

    /**
     * アップロード先のパスを取り出す。
     * 
     * @return アップロード先のパス
     * @throws RemoteException
     */
    public String getUploadPath() throws RemoteException;

    /**
     * 引数で渡されたタイトルを持つページが存在するかどうかをチェックする。
     * 
     * @param pageTitle
     * @return
     * @throws RemoteException
     */
    public boolean existsPage(String pageTitle) throws RemoteException;
    
    /**
     * 引数で指定されたタイトルを持つページを返す。
     * 
     * @param pageTitle ページタイトル
     * @return
     * @throws RemoteException
     */
    public PageContent getPage(String pageTitle) throws RemoteException;

    /**
     * 引数で指定されたコンテンツを保存する。
     * 
     * @param title
     * @param contents
     * @param password
     * @throws RemoteException
     */
    public void putPage(String title, String contents, String password)
            throws RemoteException;

    /**
     * 引数で指定されたページに内容を追加する。
     * 
     * @param pageTitle
     * @param contents
     * @throws RemoteException
     */
    public void appendPage(String pageTitle, String contents) 
    throws RemoteException;
    /**
     * 引数で指定されたページを削除する。
     * 
     * @param title
     * @throws RemoteException
     */
    public void deletePage(String title) throws RemoteException;

    /**
     * 指定されたpasswordがtitleと対応しているか確かめる。
     * 
     * @param title
     * @param password
     * @return true;正しいパスワード false;間違えている。
     * @throws RemoteException
     */
    public boolean checkPassword(String title, String password)
            throws RemoteException;
}

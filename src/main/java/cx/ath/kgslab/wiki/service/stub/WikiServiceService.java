/*
 * Service contract that supplies the default wiki endpoint address and WikiService proxies, either
 * for that address or for a given URL.
 */
package cx.ath.kgslab.wiki.service.stub;

public interface WikiServiceService extends javax.xml.rpc.Service {
    public String getwikiAddress();

    public cx.ath.kgslab.wiki.service.stub.WikiService getwiki() throws javax.xml.rpc.ServiceException;

    public cx.ath.kgslab.wiki.service.stub.WikiService getwiki(java.net.URL portAddress) throws javax.xml.rpc.ServiceException;
}

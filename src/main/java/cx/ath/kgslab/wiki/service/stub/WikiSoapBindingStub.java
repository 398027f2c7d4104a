/*
 * Client proxy for the wiki SOAP operations. Each public method packs its arguments into an Object
 * array in parameter order and passes them, with the operation name, to invoke. The result comes
 * back as an Object and is cast to the declared return type. invoke builds a new Axis Call for
 * every request, aims it at the endpoint stored by the constructor, registers bean serialization
 * for PageContent and calls the operation qualified by NAMESPACE. Errors reach callers as
 * RemoteException, of which AxisFault is a subclass.
 */
package cx.ath.kgslab.wiki.service.stub;

public class WikiSoapBindingStub extends org.apache.axis.client.Stub implements cx.ath.kgslab.wiki.service.stub.WikiService {

    private static final java.lang.String NAMESPACE = "http://localhost:8080/JaJaWiki/services/wiki";

    public WikiSoapBindingStub(java.net.URL endpointURL, javax.xml.rpc.Service service) throws org.apache.axis.AxisFault {
        // The constructor only stores the service and the endpoint; nothing is sent until an
        // operation runs.
        super.service = service;
        super.cachedEndpoint = endpointURL;
    }

    private java.lang.Object invoke(java.lang.String operationName, java.lang.Object[] args) throws java.rmi.RemoteException {
        org.apache.axis.client.Call _call;
        try {
            // A fresh Call for each operation, so no call settings carry over from one operation
            // to the next.
            _call = _createCall();
        }
        catch (javax.xml.rpc.ServiceException _t) {
            // The ServiceException is wrapped in an AxisFault so that it fits the RemoteException
            // declared by every operation.
            throw new org.apache.axis.AxisFault("Failure trying to get the Call object", _t);
        }
        _call.setTargetEndpointAddress(super.cachedEndpoint);
        // Without this mapping Axis could not turn PageContent to or from XML. The QName must
        // match the PageContent type in NAMESPACE.
        _call.registerTypeMapping(cx.ath.kgslab.wiki.service.stub.PageContent.class,
                new javax.xml.namespace.QName(NAMESPACE, "PageContent"),
                org.apache.axis.encoding.ser.BeanSerializerFactory.class,
                org.apache.axis.encoding.ser.BeanDeserializerFactory.class);
        _call.setOperationName(new javax.xml.namespace.QName(NAMESPACE, operationName));
        // The arguments are sent positionally, so their order must match the operation's
        // parameters.
        return _call.invoke(args);
    }

    public java.lang.String getUploadPath() throws java.rmi.RemoteException {
        return (java.lang.String) invoke("getUploadPath", new java.lang.Object[] {});
    }

    public boolean existsPage(java.lang.String pageTitle) throws java.rmi.RemoteException {
        // The boolean result arrives boxed as a Boolean and is unboxed here.
        return ((java.lang.Boolean) invoke("existsPage", new java.lang.Object[] {pageTitle})).booleanValue();
    }

    public cx.ath.kgslab.wiki.service.stub.PageContent getPage(java.lang.String pageTitle) throws java.rmi.RemoteException {
        return (cx.ath.kgslab.wiki.service.stub.PageContent) invoke("getPage", new java.lang.Object[] {pageTitle});
    }

    public void putPage(java.lang.String title, java.lang.String contents, java.lang.String password) throws java.rmi.RemoteException {
        // Operations declared void discard whatever invoke returns.
        invoke("putPage", new java.lang.Object[] {title, contents, password});
    }

    public void appendPage(java.lang.String pageTitle, java.lang.String contents) throws java.rmi.RemoteException {
        invoke("appendPage", new java.lang.Object[] {pageTitle, contents});
    }

    public void deletePage(java.lang.String title) throws java.rmi.RemoteException {
        invoke("deletePage", new java.lang.Object[] {title});
    }

    public boolean checkPassword(java.lang.String title, java.lang.String password) throws java.rmi.RemoteException {
        return ((java.lang.Boolean) invoke("checkPassword", new java.lang.Object[] {title, password})).booleanValue();
    }

}

/*
 * Builds SOAP stubs for WikiService on top of the Axis client Service. getwiki without arguments
 * turns the fixed endpoint address into a URL and delegates to getwiki(URL), which creates a
 * WikiSoapBindingStub bound to this service and tags it with the current port name. The getPort
 * methods hand out the same kind of stub through the generic JAX-RPC lookup, and getPorts lists
 * one port named wiki.
 */
package cx.ath.kgslab.wiki.service.stub;

public class WikiServiceServiceLocator extends org.apache.axis.client.Service implements cx.ath.kgslab.wiki.service.stub.WikiServiceService {

    // Use to get a proxy class for wiki
    private final java.lang.String wiki_address = "http://localhost:8080/JaJaWiki/services/wiki";

    /**
     * WikiMailet strips the trailing services/wiki from this value to get the wiki base URL.
     */
    public java.lang.String getwikiAddress() {
        return wiki_address;
    }

    // The WSDD service name defaults to the port name.
    private java.lang.String wikiWSDDServiceName = "wiki";

    public java.lang.String getwikiWSDDServiceName() {
        return wikiWSDDServiceName;
    }

    /**
     * Only stubs created later see the new name, because each getwiki call reads it when tagging
     * its stub.
     */
    public void setwikiWSDDServiceName(java.lang.String name) {
        wikiWSDDServiceName = name;
    }

    public cx.ath.kgslab.wiki.service.stub.WikiService getwiki() throws javax.xml.rpc.ServiceException {
        java.net.URL endpoint;
        try {
            endpoint = new java.net.URL(wiki_address);
        }
        catch (java.net.MalformedURLException e) {
            // A malformed built-in address reaches the caller as a ServiceException.
            throw new javax.xml.rpc.ServiceException(e);
        }
        return getwiki(endpoint);
    }

    public cx.ath.kgslab.wiki.service.stub.WikiService getwiki(java.net.URL portAddress) throws javax.xml.rpc.ServiceException {
        try {
            cx.ath.kgslab.wiki.service.stub.WikiSoapBindingStub _stub = new cx.ath.kgslab.wiki.service.stub.WikiSoapBindingStub(portAddress, this);
            _stub.setPortName(getwikiWSDDServiceName());
            return _stub;
        }
        catch (org.apache.axis.AxisFault e) {
            // An AxisFault while constructing the stub is not rethrown; null is returned in its
            // place.
            return null;
        }
    }

    /**
     * For the given interface, get the stub implementation.
     * If this service has no port for the given interface,
     * then ServiceException is thrown.
     */
    public java.rmi.Remote getPort(Class serviceEndpointInterface) throws javax.xml.rpc.ServiceException {
        try {
            // An interface that is WikiService or extends it gets a stub for the built-in address.
            // Any throwable raised while building the stub is wrapped in a ServiceException.
            if (cx.ath.kgslab.wiki.service.stub.WikiService.class.isAssignableFrom(serviceEndpointInterface)) {
                cx.ath.kgslab.wiki.service.stub.WikiSoapBindingStub _stub = new cx.ath.kgslab.wiki.service.stub.WikiSoapBindingStub(new java.net.URL(wiki_address), this);
                _stub.setPortName(getwikiWSDDServiceName());
                return _stub;
            }
        }
        catch (java.lang.Throwable t) {
            throw new javax.xml.rpc.ServiceException(t);
        }
        // Interfaces that do not match end here with a ServiceException naming the interface.
        throw new javax.xml.rpc.ServiceException("There is no stub implementation for the interface:  " + (serviceEndpointInterface == null ? "null" : serviceEndpointInterface.getName()));
    }

    /**
     * For the given port name and interface, get the stub implementation.
     * If this service has no port for the given interface,
     * then ServiceException is thrown.
     */
    public java.rmi.Remote getPort(javax.xml.namespace.QName portName, Class serviceEndpointInterface) throws javax.xml.rpc.ServiceException {
        // With no port name, the lookup goes by interface alone. The name wiki returns the default
        // stub, and any other name gets an interface-matched stub relabelled with that port name.
        if (portName == null) {
            return getPort(serviceEndpointInterface);
        }
        java.lang.String inputPortName = portName.getLocalPart();
        if ("wiki".equals(inputPortName)) {
            return getwiki();
        }
        else  {
            java.rmi.Remote _stub = getPort(serviceEndpointInterface);
            ((org.apache.axis.client.Stub) _stub).setPortName(portName);
            return _stub;
        }
    }

    public javax.xml.namespace.QName getServiceName() {
        // The service name uses the endpoint address as its namespace.
        return new javax.xml.namespace.QName("http://localhost:8080/JaJaWiki/services/wiki", "WikiServiceService");
    }

    private java.util.HashSet ports = null;

    public java.util.Iterator getPorts() {
        // The port set is built on the first call and then reused.
        if (ports == null) {
            ports = new java.util.HashSet();
            ports.add(new javax.xml.namespace.QName("wiki"));
        }
        return ports.iterator();
    }

}

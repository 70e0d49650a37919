/*
 * Stand-in for the JavaScript bridge library's CompletionHandler (wendu.dsbridge), which is served
 * by no registry these machines reach. DWebView hands one to each bridge method that takes it as
 * its second argument; the app's methods never answer through it, so it declares no member.
 */
package wendu.dsbridge;

public interface CompletionHandler<T> {
}

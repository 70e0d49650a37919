/*
 * Stand-in for the JavaScript bridge library's DWebView (wendu.dsbridge), which is served by no
 * registry these machines reach: a WebView that lets the page call methods of Java objects.
 * The page reaches them through one entry, added under the name "_dsbridge":
 * call(method, args), with args a JSON string {"data": ...} and method "name" or
 * "namespace.name". It calls the @JavascriptInterface method of that name of the object
 * registered under the namespace, with the data, and with a CompletionHandler as second argument
 * where the method takes one; a method with one argument gives its result back to the page.
 */
package wendu.dsbridge;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class DWebView extends WebView {
    public interface JavascriptCloseWindowListener {
        boolean onClose();
    }

    private final Map<String, Object> javascriptObjects = new HashMap<>();
    private JavascriptCloseWindowListener javascriptCloseWindowListener;

    public DWebView(Context context) {
        super(context);
        addJavascriptInterface(new Entry(), "_dsbridge");
    }

    public void addJavascriptObject(Object object, String namespace) {
        javascriptObjects.put(namespace == null ? "" : namespace, object);
    }

    public void setJavascriptCloseWindowListener(JavascriptCloseWindowListener listener) {
        javascriptCloseWindowListener = listener;
    }

    public class Entry {
        @JavascriptInterface
        public String call(String method, String args)
                throws JSONException, ReflectiveOperationException {
            int dot = method.lastIndexOf('.');
            Object object = javascriptObjects.get(dot < 0 ? "" : method.substring(0, dot));
            String name = method.substring(dot + 1);
            if (object == null) {
                throw new NoSuchMethodException(method);
            }
            Object data = new JSONObject(args).opt("data");
            if (data == JSONObject.NULL) {
                data = null;
            }
            for (Method candidate : object.getClass().getMethods()) {
                if (!candidate.getName().equals(name) || !candidate.isAnnotationPresent(JavascriptInterface.class)) {
                    continue;
                }
                Class<?>[] parameters = candidate.getParameterTypes();
                if (parameters.length == 2 && parameters[1] == CompletionHandler.class) {
                    candidate.invoke(object, data, new CompletionHandler<Object>() { });
                    return null;
                }
                if (parameters.length == 1) {
                    Object result = candidate.invoke(object, data);
                    return result == null ? null : result.toString();
                }
            }
            throw new NoSuchMethodException(method);
        }
    }
}

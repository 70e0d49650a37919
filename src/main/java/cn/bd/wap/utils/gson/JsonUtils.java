/*
 * Wraps three differently configured Gson instances behind a lazily created singleton: general
 * conversion, conversion into flat string maps, and conversion into lists of flat string maps. The
 * private constructor builds all three and stores them in static fields, so the instance methods
 * work only once getInstance() has run. getMap and getLsMap first serialize their argument with
 * the matching Gson, check the shape of the result, then parse it back through a custom
 * deserializer. That deserializer turns each value into a string and reformats number-looking
 * values. The general Gson rounds Double values to whole numbers when writing and reads JSON null
 * strings as "".
 */
package cn.bd.wap.utils.gson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class JsonUtils {
    private static Gson gson;
    private static Gson mapGson;

    private static Gson listGson;

    // 简单的手动测试：解析示例 json 并打印结果
    public static void main(String[] args) {
        // Sample payload used only by this manual check; its values are placeholders and are not
        // interpreted here.
        String s = "{\"alipay_trade_app_pay_response\":{\"code\":\"10000\",\"msg\":\"Success\",\"app_id\":\"YOUR_APP_ID\",\"auth_app_id\":\"YOUR_APP_ID\",\"charset\":\"utf-8\",\"timestamp\":\"2021-12-20 14:36:17\",\"out_trade_no\":\"20202112201436083434\",\"total_amount\":\"1.00\",\"trade_no\":\"2021122022001400491446845676\",\"seller_id\":\"YOUR_SELLER_ID\"},\"sign\":\"cZI0/KNpRGX2hn5iJqLNjjvreYQRLB/K99jly5nPOEFzweMjrFuB6vT6lQlu0PJjSc7gPZ+aM0EuE7d4wpNuVsMpQuSeGCCZBAUTIloV2oVca3EetsVZ9Y0TqZ11GEUWdSsuxDlKghhtEZAmQaBxqGOZQeAQ9VDyvA3GfRGM+vLqpWu6LQWxEI+pFv2PJo0qxs+x2aRFAU6bHOZq38xSGoykHcBbIrp1uaU3DnTu40uo/ZHLZasYM6+Ln57bZnzPLafhPA/grrfn8ZSVnoGxB28hiN6MYutMe/mpVWys6n+BbtoJWIFK4Fee9IVhqtxip5Hbko1WgWTAwZYSp+U2pg==\",\"sign_type\":\"RSA2\"}";
        // Parsing into Object produces generic maps. Writing them with toJsonStr uses mapGson, so
        // no Double rounding is applied on output.
        Object a = getInstance().fromJson(s, Object.class );
        String jsonNew = getInstance().toJsonStr(a );
        System.out.println("jsonNew = " + jsonNew);

        // Uses a plain Gson rather than the configured instances, so nested objects stay as map
        // values and nothing is flattened to strings.
        Type mapType = new com.google.gson.reflect.TypeToken<LinkedHashMap<String,Object>>(){}.getType();
        Map hashMapRsp = new Gson().fromJson( s , mapType );
        Set<Map.Entry<String , Object>> entrySet=hashMapRsp.entrySet();

        // 遍历Map集合
        for(Map.Entry entry:entrySet) {
            System.out.println(entry.getKey()+":"+entry.getValue());
        }
    }

    /**
     * The holder class is loaded only on the first getInstance() call, which runs the constructor
     * once and fills the static Gson fields.
     */
    private static class SingletonHolder {
        private static final JsonUtils INSTANCE = new JsonUtils();
    }

    public static JsonUtils getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private JsonUtils() {
        // Adapters apply only to this exact generic type, so getLsMap must request the identical
        // List<LinkedHashMap<String, String>> token.
        Type listType = new com.google.gson.reflect.TypeToken<List<LinkedHashMap<String, String>>>() {
        }.getType();
        listGson = new GsonBuilder()
                .registerTypeAdapter(listType, new ListMapDeserializer())
                .registerTypeAdapter(CharSequence.class, new CharSequenceAdapter())
                .registerTypeAdapter(String.class, new StringTypeAdapter())
                .disableHtmlEscaping()
                .create();

        Type mapType = new com.google.gson.reflect.TypeToken<LinkedHashMap<String, String>>() {
        }.getType();
        mapGson = new GsonBuilder()
                .registerTypeAdapter(mapType, new MapDeserializer())
                .registerTypeAdapter(CharSequence.class, new CharSequenceAdapter())
                .registerTypeAdapter(String.class, new StringTypeAdapter())
                .disableHtmlEscaping()
                .create();

        // The String factory is a non-static inner class, so it can only be created here, inside
        // an instance.
        gson = new GsonBuilder()
                .registerTypeAdapter(Double.class, new IntegerDoubleSerializer())
                .registerTypeAdapter(CharSequence.class, new CharSequenceAdapter())
                .registerTypeAdapterFactory(new StringAdapterFactory())
                .disableHtmlEscaping()
                .create();
    }

    public <T> T fromJson(String json, Class<T> cls) {
        return gson.fromJson(json, cls);
    }

    public <T> T fromJson(String json, Type type) {
        return gson.fromJson(json, type);
    }

    /**
     * 使用gson将json对象转化为实体类
     */
    public <T> T fromJsonStr(Object jsonObject, Class<T> cls) {
        // Round-trips through JSON text. A null argument becomes "", and Gson returns null for
        // empty input, so the result is null.
        return fromJson(toJson(jsonObject), cls);
    }

    /**
     * 使用gson将json对象转化为实体类
     */
    public <T> T fromJsonStr(Object jsonObject, Type type) {
        return fromJson(toJson(jsonObject), type);
    }


    /**
     * 组装成 map<String,String,...>
     */
    public LinkedHashMap<String, String> getMap(Object json) {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        // Empty map for null input, and whenever the serialized form is not an object. For
        // example, a List serializes to "[...]" and yields {}.
        if (json == null) return map;
        // Must match the type registered on mapGson so that MapDeserializer handles the parse.
        Type mapType = new com.google.gson.reflect.TypeToken<LinkedHashMap<String, String>>() {
        }.getType();
        String jsonStr = mapGson.toJson(json );
        if( null == jsonStr || "".equals( jsonStr )) return map;
        if(!jsonStr.startsWith("{") || !jsonStr.endsWith("}") ) return map ;
        map = mapGson.fromJson(jsonStr, mapType);
        return map;
    }

    public LinkedHashMap<String, String> getMap(String json) {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        // Unlike the Object overload, this one does no brace check, so non-object JSON reaches
        // MapDeserializer, whose getAsJsonObject throws.
        if (StringHelper.isEmpty( json )) return map;
        Type mapType = new com.google.gson.reflect.TypeToken<LinkedHashMap<String, String>>() {
        }.getType();
        map = mapGson.fromJson(json, mapType);
        return map;
    }

    /**
     * 组装成 list<map<String,String>,...>
     */
    public List<LinkedHashMap<String, String>> getLsMap(Object json) {

        List<LinkedHashMap<String, String>> lsMap = new ArrayList<>();
        if (json == null) return lsMap;
        Type listType = new com.google.gson.reflect.TypeToken<List<LinkedHashMap<String, String>>>() {
        }.getType();
        String jsonStr = listGson.toJson( json );
        if( StringHelper.isEmpty( jsonStr )) return lsMap;
        // Only array-shaped JSON continues. An object or a bare value gives an empty list.
        if(!jsonStr.startsWith("[") || !jsonStr.endsWith("]") ) return lsMap ;

        lsMap = listGson.fromJson(jsonStr, listType);
        return lsMap;
    }

    public <T> T jsonObjectToObj( JSONObject jsonObject , Class<T> cls) {
        // The org.json object is rendered to text, parsed into a Gson JsonElement, and then
        // converted through fromJsonStr. A null jsonObject throws here.
        return fromJsonStr( new JsonParser().parse(jsonObject.toString()),cls);
    }

    public <T> T jsonObjectToObj( JSONObject jsonObject , Type type) {
        return fromJsonStr( new JsonParser().parse(jsonObject.toString()),type);
    }

    public String jsonToStr( JSONObject jsonObject ) {
        // Returns "{}" for null, whereas toJson returns "" for null.
        if (null == jsonObject) return  "{}";
        return  toJson( new JsonParser().parse(jsonObject.toString()));
    }

    public String toJson(Object json) {
        if (null == json) return "";
        // Goes through the general gson, so Double values are written as rounded integers.
        return gson.toJson(json);
    }

    public String toJsonStr(Object json) {
        if (null == json) return "";
        // Goes through mapGson, which keeps Doubles as written by Gson's default handling.
        return mapGson.toJson(json);
    }

    /**
     * 把数组中的每个对象解析成 map，数字值统一格式化
     */
    public static class ListMapDeserializer implements JsonDeserializer<List<LinkedHashMap<String, String>>> {
        @Override
        public List<LinkedHashMap<String, String>> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            List<LinkedHashMap<String, String>> list = new ArrayList<>();
            JsonElement obj = null;
            // The input must be an array, and each element must be an object. Otherwise
            // getAsJsonArray or getAsJsonObject throws.
            JsonArray jsonArrays = json.getAsJsonArray();

            Iterator<JsonElement> it = jsonArrays.iterator();

            while (it.hasNext()) {
                LinkedHashMap<String, String> map = new LinkedHashMap<>();
                obj = it.next();
                JsonObject dataJson = obj.getAsJsonObject();
                for (Map.Entry<String, JsonElement> entry : dataJson.entrySet()) {
                    String curKey = entry.getKey();
                    JsonElement d = entry.getValue();
                    // Nested objects, arrays and JSON null all make getAsString throw here.
                    // MapDeserializer, by contrast, maps null to "".
                    String value = d.getAsString();
                    boolean isNum = StringHelper.isNumber( value );
                    // Logs every entry to standard output during parsing.
                    System.out.println( "isNum = " + isNum  + " number = " + value );
                    if ( isNum ) {
                        // Number-looking values, including quoted ones such as "1.00", are
                        // replaced by the helper's formatted form. Key order follows the JSON
                        // because the map is a LinkedHashMap.
                        map.put( curKey, StringHelper.getFormatAmount_( value ));
                    } else {
                        map.put( curKey,  value );
                    }
                }
                list.add( map );
            }
            return list;
        }
    }

    /**
     * 把对象解析成 map，数字值统一格式化
     */
    public static class MapDeserializer implements JsonDeserializer<LinkedHashMap<String, String>> {
        @Override
        public LinkedHashMap<String, String> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            LinkedHashMap<String, String> map = new LinkedHashMap<>();
            // Throws if the JSON is not an object.
            JsonObject jsonObject = json.getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
                String curKey = entry.getKey();
                JsonElement d = entry.getValue();
                // As in ListMapDeserializer, nested objects or arrays make getAsString throw, and
                // number-looking strings are reformatted; JSON null reads as "".
                String value = d.isJsonNull() ? "" : d.getAsString();
                boolean isNum = StringHelper.isNumber( value );
                System.out.println( "isNum = " + isNum  + " number = " + value );
                    if ( isNum ) {
                        map.put( curKey, StringHelper.getFormatAmount_( value ));
                    } else {
                        map.put( curKey,  value );
                    }
                }
            return map;
        }
    }

    public class StringAdapterFactory implements TypeAdapterFactory {
        @Override
        public <T> TypeAdapter<T> create(Gson gson, com.google.gson.reflect.TypeToken<T> type) {
            Class<T> rawType = (Class<T>) type.getRawType();
            if (rawType != String.class) {
                // Returning null lets Gson fall back to its other factories for every type except
                // String.
                return null;
            }
            return (TypeAdapter<T>) new StringTypeAdapter();
        }
    }

    private static class IntegerDoubleSerializer implements JsonSerializer<Double> {
        @Override
        public JsonElement serialize(Double src, Type typeOfSrc, JsonSerializationContext context) {
            // 使用Math.round()方法确保double数值被正确地转换为整数形式
            int wholeNumber = (int) Math.round(src);
            return new JsonPrimitive( wholeNumber );
        }
    }


}

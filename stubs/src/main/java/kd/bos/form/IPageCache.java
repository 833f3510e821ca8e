/* Stand-in for the host platform: the texts a form keeps between requests. */
package kd.bos.form;

public interface IPageCache {

    String get(String key);

    void put(String key, String value);

    void put(java.util.Map<String, String> values);

    void remove(String key);
}

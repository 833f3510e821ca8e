/* Stand-in for the host platform: who is working, read from the demo database's data/context.json. */
package kd.bos.context;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class RequestContext {

    /**
     * One instance serves all threads until reset(), where the platform keeps a context per
     * thread.
     */
    private static RequestContext current;

    private long currUserId;
    private long orgId;

    public static synchronized RequestContext get() {
        if (current == null) {
            try (InputStream in = RequestContext.class.getResourceAsStream("/data/context.json")) {
                JSONObject json = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                current = new RequestContext();
                current.currUserId = json.getLongValue("userId");
                current.orgId = json.getLongValue("orgId");
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return current;
    }

    /** Back to the demo database's user and org. */
    public static synchronized void reset() {
        current = null;
    }

    public kd.bos.lang.Lang getLang() {
        // Fixed to zh_CN; the platform gives the request's language.
        return kd.bos.lang.Lang.zh_CN;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }
}

package ru.ip.server.workspace;

import static org.junit.Assert.assertEquals;
import static ru.ip.server.security.TestServer.created;

import java.util.Map;

import org.jboss.resteasy.mock.MockHttpResponse;

import ru.ip.server.security.TestServer;

/**
 * A customer's workspace and its administrator (a user in the administrators group), who defines its entity types and
 * saves their records through the integration endpoints.
 */
public final class TestWorkspace {

    public final int id;
    public final int adminId;
    public final String admin;

    private TestWorkspace(int id, int adminId) {
        this.id = id;
        this.adminId = adminId;
        // Opened once here; every post and get of this workspace goes with the administrator's
        // session.
        this.admin = TestServer.grantedSession(adminId);
    }

    public static TestWorkspace create(String shortName) throws Exception {
        return administered(TestServer.workspace(shortName), shortName);
    }

    /** A workspace that exists (the template of new workspaces, say) and an administrator who works there. */
    public static TestWorkspace administered(int workspaceId, String shortName) throws Exception {
        // shortName and the values below are spliced into JSON unescaped, so they must hold no
        // quote or backslash. The login becomes shortName_admin, e.g. transport_admin.
        int adminId = (Integer) TestServer.object(created(TestServer.post("/json/v2/xapi/entity/user/create",
                "{\"loginName\":\"" + shortName + "_admin\",\"fullName\":\"Administrator\",\"roleId\":1,"
                        + "\"status\":\"REGISTERED\",\"workspaceId\":" + workspaceId + "}"))).get("userid");
        created(TestServer.post("/json/v2/xapi/entity/accessgroupuser/create", "{\"accessGroupId\":2,\"userId\":" + adminId + "}"));
        return new TestWorkspace(workspaceId, adminId);
    }

    /**
     * An active entity type of the workspace from a base type, with fields given as name and field format id in turn.
     *
     * @return its id
     */
    public int type(String tableName, int baseEntityTypeId, Object... fieldsAndFormats) throws Exception {
        int typeId = (Integer) TestServer.object(created(post("/json/v2/xapi/entity/entitytype/create", "{\"tableName\":\""
                + tableName + "\",\"displayName\":\"" + tableName + "\",\"dsType\":\"table\",\"baseEntityTypeId\":"
                + baseEntityTypeId + "}"))).get("entitytypeid");
        // Needs an even count: with an odd one, the last name has no format, and the index i + 1
        // throws.
        for (int i = 0; i < fieldsAndFormats.length; i += 2) {
            created(post("/json/v2/xapi/entity/entityfield/create", "{\"entityTypeId\":" + typeId + ",\"fieldName\":\""
                    + fieldsAndFormats[i] + "\",\"fieldFormatId\":" + fieldsAndFormats[i + 1] + "}"));
        }
        // Activated only after all its fields exist; anything but 200 fails the calling test.
        assertEquals(200, post("/json/v2/xapi/entity/entitytype/" + typeId + "/update", "{\"isActive\":1}").getStatus());
        return typeId;
    }

    /** A record saved through the integration API: its fields as the answer gives them. */
    public Map<String, Object> record(String tableName, String fields) throws Exception {
        // Fails the test unless the answer is a creation.
        return TestServer.object(created(post("/json/v2/xapi/entity/" + tableName + "/create", fields)));
    }

    public MockHttpResponse post(String path, String body) throws Exception {
        return TestServer.request("POST", path, admin, body);
    }

    public MockHttpResponse get(String path) throws Exception {
        return TestServer.request("GET", path, admin, null);
    }

    /** Runs the work in the workspace's system context, as a script of the workspace runs. */
    public void run(TestServer.Work work) throws Exception {
        // The work runs inside the workspace's context, and its exceptions reach the caller.
        TestServer.inWorkspace(id, work);
    }
}

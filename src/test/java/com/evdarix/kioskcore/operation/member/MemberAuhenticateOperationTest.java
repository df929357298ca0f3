package com.evdarix.kioskcore.operation.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.evdarix.kioskcore.KioskTestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MemberAuhenticateOperationTest {

    @Rule
    public final KioskTestSupport kiosk = new KioskTestSupport();

    private MemberAuhenticateOperation login(String password) {
        MemberAuhenticateOperation operation = new MemberAuhenticateOperation(kiosk.activity);
        operation.setDatabaseMID("db-readers");
        operation.setLogin("alice");
        operation.setPassword(password);
        return operation;
    }

    @Test
    public void theRightPasswordGivesTheMemberAndItsInfo() throws Exception {
        KioskTestSupport.Outcome outcome = KioskTestSupport.run(login("wonderland"));

        assertNull(outcome.error);
        assertEquals("mem-alice", outcome.result.get("mid"));
        assertEquals("Alice Reader", ((Map<?, ?>) outcome.result.get("info")).get("name"));
        assertEquals("alice", ((Map<?, ?>) ((Map<?, ?>) outcome.result.get("sync")).get("params")).get("login"));
    }

    @Test
    public void aWrongPasswordGivesTheServersError() throws Exception {
        KioskTestSupport.Outcome outcome = KioskTestSupport.run(login("looking-glass"));

        assertNull(outcome.result);
        assertEquals("1001", outcome.error.get("code"));
        assertEquals("Invalid login or password", outcome.error.get("message"));
    }
}

package com.ralderel.oreo.users;

import static org.junit.Assert.*;

import org.junit.Test;

public class UserResultTest {

    @Test
    public void registerResultGivesTheTokenOnSuccessAndTheErrorsOnFailure() {
        UserRegisterResult ok = new UserRegisterResult(200, "{\"user\":{\"auth_token\":\"abc\"}}");
        assertTrue(ok.isSuccess());
        assertEquals("abc", ok.getUserIfSuccess().getAuthentication());
        assertEquals("", ok.getParsedJsonStringIfFail());

        UserRegisterResult taken = new UserRegisterResult(400, "{\"errors\":\"Email taken\"}");
        assertFalse(taken.isSuccess());
        assertNull(taken.getUserIfSuccess());
        assertEquals("Email taken", taken.getParsedJsonStringIfFail());
        assertEquals("", new UserRegisterResult(500, "not json").getParsedJsonStringIfFail());
    }
}

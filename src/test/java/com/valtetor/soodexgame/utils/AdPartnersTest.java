package com.valtetor.soodexgame.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

// the privacy policies the first-run screen lists beside the ad partners' names
public class AdPartnersTest {
    @Test
    public void privacyPolicyByExactNameElseEmpty() {
        AdPartners partners = new AdPartners();
        assertEquals("https://www.google.com/policies/technologies/partner-sites/", partners.getPrivacyPolicy("Google"));
        assertEquals("https://www.applovin.com/privacy", partners.getPrivacyPolicy("AppLovin Corp."));
        assertEquals("https://www.tappx.com/en/privacy-policy/", partners.getPrivacyPolicy(": Tappx"));
        // names that differ by case, punctuation or suffix are other names
        assertEquals("http://corp.aarki.com/privacy", partners.getPrivacyPolicy("Aarki"));
        assertEquals("https://corp.aarki.com/privacy", partners.getPrivacyPolicy("Aarki, Inc."));
        assertEquals("", partners.getPrivacyPolicy("google"));
        assertEquals("", partners.getPrivacyPolicy("Tappx"));
        assertEquals("", partners.getPrivacyPolicy("Google, Inc."));
        assertEquals("", partners.getPrivacyPolicy("No Such Partner"));
        // Null and unknown names both give the empty string rather than null or an exception.
        assertEquals("", partners.getPrivacyPolicy(null));
    }
}

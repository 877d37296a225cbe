/*
 * Declares the SAML sign-on settings the key server gives for a user's domain: whether SAML
 * applies, the identity provider's URLs and identifier, the consumer URLs and related values.
 */
package com.norsarix.sdk.keyserver;

import com.norsarix.sdk.common.Response;

/**
 * The SAML settings of a user's domain.
 */
public interface UserAuthInfoResponse extends Response
{
    public static final String Ident = "$Id: UserAuthInfoResponse.java,v 1.1 2026-12-12 pxdaemon Exp $";

    boolean isSamlUser();
    String getSamlVersion();
    String getIdentityProviderURL();
    String getIdentityProviderIdentifier();
    String getAssertionConsumerURL();
    String getSdkAssertionConsumerURL();
    String getIdentityProviderLogoutURL();
    String getEmailAttributeName();
    String getSsoEnableDate();
    String getSsoURL();
    String getIdHtmlSamlResponse();
}

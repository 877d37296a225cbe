/*
 * Declares the key server's answer about enrolling an address: SAML or one-click status, the
 * security question count, editability, the locales and the questions.
 */
package com.norsarix.sdk.keyserver;

import com.norsarix.sdk.common.Response;
import java.util.Map;

/**
 * Enrollment parameters of an address.
 */
public interface EnrollParamsResponse extends Response
{
    public static final String Ident = "$Id: EnrollParamsResponse.java,v 1.1 2026-12-12 pxdaemon Exp $";

    boolean isSamlUser();
    boolean isOneClickUser();
    int getSecurityQuestionsNumber();
    boolean isSecurityQuestionsEditable();
    String[] getAvailableLocales();
    Map getSecurityQuestions();
}

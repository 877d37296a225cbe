package com.norsarix.sdk.keyserver;

import com.norsarix.sdk.common.Response;
import java.util.Map;

/**
 * The validation errors of an enrollment, by field.
 */
public interface EnrollUserResponse extends Response
{
    public static final String Ident = "$Id: EnrollUserResponse.java,v 1.1 2026-12-12 pxdaemon Exp $";

    Map getValidationErrors();
}

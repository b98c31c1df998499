/*
 * Checks the message text and cause handling of the module's exception types, and that each
 * subclass is caught by its parent's catch clause.
 */
package cn.melneria.common.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExceptionsTest {

    @Test
    public void adExceptionMessage() {
        assertEquals("Ad missing(Exception ID:002)", new ADException(ADException.ADEXCEPTION_ID_AD_NOT_FOUND, "Ad missing").getMessage());
        // The wrapped exception's text is appended to the message after a newline, yet getCause
        // stays null, so this constructor keeps the cause only as text.
        ADException wrapped = new ADException("000", "failed", new IllegalStateException("boom"));
        assertEquals("failed(Exception ID:000)\nThe system returned exception:java.lang.IllegalStateException: boom", wrapped.getMessage());
        assertNull(wrapped.getCause());
    }

    @Test
    public void adRequirementMessage() {
        // Here the first argument is a format pattern and the rest are its arguments, so %s
        // becomes 7; the two-argument form with a Throwable keeps it as the real cause.
        assertEquals("需求7不存在", new AdRequirementException("需求%s不存在", 7).getMessage());
        Throwable cause = new RuntimeException();
        assertSame(cause, new AdRequirementException("m", cause).getCause());
    }

    @Test
    public void parentsCatchTheirChildren() {
        // Each child is thrown and must land in one of the two parent catches; the final catch-all
        // swallows any stray, so a wrong hierarchy shows up as a low count rather than an uncaught
        // throw.
        Exception[] children = { new TaskAreaNoPassException(), new TaskIpNoPassException(), new RegisterInfoImportRepeatException(),
                new RegisterInfoImportValidateException() };
        int caught = 0;
        for (Exception child : children) {
            try {
                throw child;
            } catch (NoPassException e) {
                caught++;
            } catch (RegisterInfoImportException e) {
                caught++;
            } catch (Exception e) {
            }
        }
        assertEquals(children.length, caught);
        assertTrue(new AdRequirementUploadFileException() instanceof AdRequirementException);
    }
}

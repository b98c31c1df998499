/*
 * A checked exception with only the implicit constructor, so it carries no message or cause.
 */
package cn.melneria.common.exception;

public class StatusErrorException extends Exception{

}

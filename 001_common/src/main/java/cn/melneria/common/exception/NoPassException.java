/*
 * A checked exception without message or cause, extended by TaskAreaNoPassException and
 * TaskIpNoPassException.
 */
package cn.melneria.common.exception;

public class NoPassException extends Exception{
}

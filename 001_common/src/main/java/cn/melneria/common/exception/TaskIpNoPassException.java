/*
 * A NoPassException subtype without message or cause, so handlers for NoPassException catch it
 * too.
 */
package cn.melneria.common.exception;

public class TaskIpNoPassException extends NoPassException{

}

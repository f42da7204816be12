/*
 * Couples an ErrorCode with an exception message taken from that code; the int constructor
 * resolves the code through ErrorCode.get twice, once for the message and once for the field.
 */
package com.zalsalin.voice.conferenceclient;

/**
 * Exception class thrown by ConferenceLib API.
 */
public class ConferenceException extends Exception {
  public ErrorCode errorCode;

  public ConferenceException(int _errorCode) {
    super(ErrorCode.get(_errorCode).getMessage());
    this.errorCode = ErrorCode.get(_errorCode);
  }

  public ConferenceException(ErrorCode _errorCode) {
    super(_errorCode.getMessage());
    this.errorCode = _errorCode;
  }
}

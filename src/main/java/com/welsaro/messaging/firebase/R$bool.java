/*
 * Empty final class; its private constructor means it can never be instantiated.
 */
package com.welsaro.messaging.firebase;

public final class R$bool {
  private R$bool() {
  }
}

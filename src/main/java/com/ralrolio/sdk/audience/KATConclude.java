/*
 * Empty public class in the audience package, with no fields or methods.
 */
package com.ralrolio.sdk.audience;

public class KATConclude {
}

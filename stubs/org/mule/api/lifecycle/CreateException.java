/*
 * Stand-in for the Mule 3 runtime's CreateException, the host of this library; the runtime is not
 * rebuilt. Only what the library calls is here.
 */
package org.mule.api.lifecycle;

public class CreateException extends Exception
{
    public CreateException(String message, Throwable cause)
    {
        super(message, cause);
    }
}

// Stand-in for the AppLovin SDK: an error with a message.
package com.applovin.mediation;

public interface MaxError {
    String getMessage();
}

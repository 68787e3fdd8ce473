// Stand-in for Google Play services Cast SDK: com.google.android.gms.cast.ApplicationMetadata, the receiver
// application a cast session runs (a plain value class).
package com.google.android.gms.cast;

public class ApplicationMetadata {
    private final String applicationId;
    private final String name;

    public ApplicationMetadata(String applicationId, String name) {
        this.applicationId = applicationId;
        this.name = name;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getName() {
        return name;
    }
}

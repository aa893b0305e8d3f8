// Stand-in for the host's net.minecraft.client.CameraType: only what the mod calls (see README).
package net.minecraft.client;

/** First person, or one of the two third-person views. */
public enum CameraType {
    FIRST_PERSON, THIRD_PERSON_BACK, THIRD_PERSON_FRONT;

    public boolean isFirstPerson() {
        return this == FIRST_PERSON;
    }
}

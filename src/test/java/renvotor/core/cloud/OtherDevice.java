package renvotor.core.cloud;

import java.io.IOException;

import renvotor.util.Json;

/** Another person, signed in to the cabinet by e-mail on a device of their own: its link and profile number. */
public record OtherDevice(CloudLink link, String code) {

    public static OtherDevice signIn(String email, String name) throws IOException {
        String devCode = Cloud.startEmail(email, "uk").get("devCode").string("");
        Json answer = Cloud.verifyEmail(email, devCode, "other", name);
        CloudLink link = new CloudLink();
        link.deviceId = answer.get("device").get("id").string("");
        link.secret = answer.get("device").get("secret").string("");
        return new OtherDevice(link, answer.get("user").get("code").string(""));
    }
}

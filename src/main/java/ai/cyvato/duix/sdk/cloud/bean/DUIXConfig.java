/*
 * Carries the connection settings returned when a session is created: the app id, the mqttConfig
 * broker login, rtcConfig with its ICE server list, the asrService and asr parameters, the
 * signature and the wsService string. CreateSessionsRequest creates one, fills the nested objects
 * in place and copies its own sig into it. Each nested object is created by a field initializer,
 * so its fields can be read without a null check unless the field is reassigned.
 */
package ai.cyvato.duix.sdk.cloud.bean;

import java.util.ArrayList;
import java.util.List;

public class DUIXConfig {

    public String appId;

    public MqttConfig mqttConfig = new MqttConfig();

    public static class MqttConfig {
        public String password;
        public String broker;
        public String userName;

        @Override
        public String toString() {
            return "MqttConfig{" +
                    "password='" + password + '\'' +
                    ", broker='" + broker + '\'' +
                    ", userName='" + userName + '\'' +
                    '}';
        }
    }

    public RTCConfig rtcConfig = new RTCConfig();
    public static class RTCConfig {
        /**
         * This is an int, not a boolean; CreateSessionsRequest reads it with optInt, so it is 0
         * when the server omits it.
         */
        public int enableTrickleIce;
        public String sessionType;
        /**
         * Filled in response order from peeConfig.iceServers; it starts empty and stays empty when
         * that array is empty.
         */
        public List<ICEServer> iceServers = new ArrayList<>();
        public static class ICEServer {
            /**
             * urls is required for every entry, while username and credential stay null when the
             * server entry lacks them.
             */
            public String urls;
            public String username;
            public String credential;

            @Override
            public String toString() {
                return "ICEServer{" +
                        "urls='" + urls + '\'' +
                        ", username='" + username + '\'' +
                        ", credential='" + credential + '\'' +
                        '}';
            }
        }

        @Override
        public String toString() {
            return "RTCConfig{" +
                    "enableTrickleIce=" + enableTrickleIce +
                    ", sessionType='" + sessionType + '\'' +
                    ", iceServers=" + iceServers +
                    '}';
        }
    }

    public String asrService;
    /**
     * Its fields stay null when the response has no asr object, because the parser fills them only
     * when that key exists.
     */
    public Asr asr = new Asr();
    public static class  Asr{
        public String language;
        public String languageIn;
        public String region;
        public String asrName;

        public String url;

        public String endpoint;

        public String endpointSentence;

        @Override
        public String toString() {
            return "Asr{" +
                    "language='" + language + '\'' +
                    ", languageIn='" + languageIn + '\'' +
                    ", region='" + region + '\'' +
                    ", asrName='" + asrName + '\'' +
                    ", url='" + url + '\'' +
                    ", endpoint='" + endpoint + '\'' +
                    ", endpointSentence='" + endpointSentence + '\'' +
                    '}';
        }
    }
    /**
     * Not taken from the response: CreateSessionsRequest copies in the signature it sent.
     */
    public String sig;
    public String wsService;

    @Override
    public String toString() {
        return "DUIXConfig{" +
                "appId='" + appId + '\'' +
                ", mqttConfig=" + mqttConfig +
                ", rtcConfig=" + rtcConfig +
                ", asrService='" + asrService + '\'' +
                ", asr=" + asr +
                ", sig='" + sig + '\'' +
                ", wsService='" + wsService + '\'' +
                '}';
    }
}

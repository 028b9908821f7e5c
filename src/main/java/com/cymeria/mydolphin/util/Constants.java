package com.cymeria.mydolphin.util;

public class Constants {

    public static final String COMPONENT_TYPE_EXTRA = "componentType";

    public static final String ROBOT_MODEL_EXTRA = "robotModel";

    public static final String RSSI_EXTRA = "rssi";

    /**
     * File URLs are rebuilt by appending "files/..." to this prefix, so it must keep its trailing
     * slash. The system property parse.server points it at another backend, e.g. a local one.
     */
    public static final String PARSE_SERVER = System.getProperty("parse.server", "https://backend.example/parse/");

    public static final String KEY_SERIAL="serial";

    public final static String MU_SAVED_SERIAL = "saved_mu";

    public final static String ROBOT_USAGE_COUNTER_NAME = "robot_usage_counter_name";

    public final static String CLEAN_MODE_CONSTANT = "constant";

    public final static String INIT_ACTIVITY_BOOLEAN = "init";

    public static final boolean SHOW_SELF_TEST = false;

    public static final String EMAIL_TO_CONTACT = "contact@robot-support.example";
}

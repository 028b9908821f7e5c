package com.cymeria.mydolphin.activities;

import static org.junit.Assert.assertEquals;

import com.cymeria.mydolphin.AppTestBase;

import org.junit.Test;

public class RobotListTest extends AppTestBase {

    @Test
    public void listsTheRobotsTheScanFound() {
        openRobotList();
        String screen = phone.screen();
        System.out.println(screen);
        assertEquals(true, screen.contains("S/N 70001234"));
    }
}

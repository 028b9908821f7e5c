package com.cymeria.mydolphin.activities;

// PLACEHOLDER: being written (issue 6)
public class CleaningModeActivity extends AppActivity {
}

package com.dorravo.beaumontpark;

import Runtime.MMFRuntime;

/**
 * The Main class of the project. All of its behaviour is inherited from MMFRuntime.
 */
public class Main extends MMFRuntime {}

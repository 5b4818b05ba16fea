package com.dormevex.gba;

/**
 * The emulator screen the game list starts.
 */
public class MainActivity extends LiteEmuActivity {
}

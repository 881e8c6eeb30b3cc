/*
 * Key matching helpers that test a pressed key code, or a game action, against a wanted value. The
 * wanted value may be a raw key code, a Canvas game action, or one of the values -666 and -777.
 * matches and matchesAny go through matchesKey, which first turns a game action into a key code
 * via ScreenManager. It then optionally rotates the wanted value with remapKey and compares either
 * by game action or directly. -666 also accepts left soft keys and KEY_STAR, and -777 right soft
 * keys and KEY_POUND.
 */
package deit;

import javax.microedition.lcdui.Canvas;

public final class KeyUtil {
    public static boolean matchesAny(int a, int[] b) {
        if (b == null) {
            return false;
        }

        // Each entry is tried with matches; the extra checks let -666 and -777 entries accept
        // KEY_STAR and KEY_POUND, and a null list matches nothing.
        for (int i = 0, size = b.length; i < size; i++) {
            if (matches(a, b[i])) {
                return true;
            } else if (b[i] == -666 && matches(a, Canvas.KEY_STAR)) {
                return true;
            } else if (b[i] == -777 && matches(a, Canvas.KEY_POUND)) {
                return true;
            }
        }

        return false;
    }

    public static boolean matches(int a, int b) {
        // The recursive calls stop after one step, since KEY_STAR and KEY_POUND are neither -666
        // nor -777.
        if (matchesKey(a, b)) {
            return true;
        } else if (b == -666 && matches(a, Canvas.KEY_STAR)) {
            return true;
        } else if (b == -777 && matches(a, Canvas.KEY_POUND)) {
            return true;
        }

        return false;
    }

    private static boolean matchesKey(int a, int b) {
        int keyCode;
        // A game action passed as a is first turned into the device key code; any other value is
        // taken as a key code.
        if (isGameKey(a)) {
            keyCode = ScreenManager.getInstance().getKeyCode(a);
        } else {
            keyCode = a;
        }

        // A key code of 0 never matches.
        if (keyCode == 0) return false;

        if (ScreenManager.getInstance().shouldRemapKeys()) {
            // Remapping applies to the wanted value b, not to the pressed key.
            b = remapKey(b);
        }

        // For a game action b the result depends only on the key's game action; the raw comparison
        // below runs only if getGameAction throws.
        if (isGameKey(b)) {
            try {
                return ScreenManager.getInstance().getGameAction(keyCode) == b;
            } catch (Exception e) {
            }
        }

        // Besides equal codes, -666 matches any key isLeftSoftKey accepts and -777 any key
        // isRightSoftKey accepts.
        if (keyCode == b ||
                b == -666 && isLeftSoftKey(keyCode) ||
                b == -777 && isRightSoftKey(keyCode)
                ) {
            return true;
        }

        return false;
    }

    public static boolean isLeftSoftKey(int key) {
        try {
            // A key that the platform maps to a game action is never treated as a soft key, even
            // if its code is in the list below.
            int gameAction = ScreenManager.getInstance().getGameAction(key);

            if (isGameKey(gameAction)) return false;
        } catch (Exception e) {
        }

        // With offset 6 the negative codes checked are -6, -21 and -202.
        final int offset = 6;

        // left soft key codes reported by different devices
        if (key == -offset) return true;
        else if (key == -(offset + 15)) return true;
        else if (key == 21) return true;
        else if (key == 'i') return true;
        else if (key == -(offset + 196)) return true;
        else if (key == 'p') return true;
        else if (key == 57345) return true;

        return false;
    }

    public static boolean isRightSoftKey(int key) {
        try {
            int gameAction = ScreenManager.getInstance().getGameAction(key);

            if (isGameKey(gameAction)) return false;
        } catch (Exception e) {
        }

        // With offset 7 the negative codes checked are -7, -22 and -203.
        final int offset = 7;

        // right soft key codes reported by different devices
        if (key == -offset) return true;
        else if (key == -(offset + 15)) return true;
        else if (key == 22) return true;
        else if (key == 'j') return true;
        else if (key == -(offset + 196)) return true;
        else if (key == 'q') return true;
        else if (key == 57346) return true;

        return false;
    }

    /**
     * True for the nine Canvas game action constants: the four directions, FIRE and GAME_A to
     * GAME_D. The argument is a game action, not a key code.
     */
    public static boolean isGameKey(int gameAction) {
        if (gameAction == Canvas.UP) {
            return true;
        } else if (gameAction == Canvas.DOWN) {
            return true;
        } else if (gameAction == Canvas.LEFT) {
            return true;
        } else if (gameAction == Canvas.RIGHT) {
            return true;
        } else if (gameAction == Canvas.GAME_A) {
            return true;
        } else if (gameAction == Canvas.GAME_B) {
            return true;
        } else if (gameAction == Canvas.GAME_C) {
            return true;
        } else if (gameAction == Canvas.GAME_D) {
            return true;
        } else if (gameAction == Canvas.FIRE) {
            return true;
        }

        return false;
    }

    public static int remapKey(int key) {
        // Directions turn a quarter step: UP to RIGHT, RIGHT to DOWN, DOWN to LEFT and LEFT to UP.
        if (key == Canvas.UP) return Canvas.RIGHT;
        if (key == Canvas.DOWN) return Canvas.LEFT;
        if (key == Canvas.LEFT) return Canvas.UP;
        if (key == Canvas.RIGHT) return Canvas.DOWN;

        // The game keys cycle A to B to D to C to A; FIRE and all other values are returned as
        // given.
        if (key == Canvas.GAME_C) return Canvas.GAME_A;
        if (key == Canvas.GAME_A) return Canvas.GAME_B;
        if (key == Canvas.GAME_D) return Canvas.GAME_C;
        if (key == Canvas.GAME_B) return Canvas.GAME_D;

        if (key == Canvas.FIRE) return Canvas.FIRE;

        return key;
    }
}

package ZalsaTia;

/**
 * Constants shared by the game screens: image names, font glyph widths, the abilities screen
 * layout, the cutscene scripts and where each level's chunks sit in M_NE.spg.
 */
public interface GameData {
    /**
     * 0 the exit, 1 menu markers and the bonus icon, 2 enemies, 3 pickups (energy, power-up),
     * 4 the helper, 5 caption portraits in 37-pixel rows, 6 the boss, 7 the item, 8 shots
     * (puff, player's, enemy's) and 9 the HUD strip.
     */
    String[] spriteImageNames = {"spr_exit", "spr_icons", "spr_enemy", "spr_pickups", "spr_helper",
            "spr_faces", "spr_boss", "spr_item", "spr_shots", "spr_hud"};
    String[] cutsceneImageNames = {"cut_intro1", "cut_intro2", "cut_ending"};

    // Glyph widths from character 32 (space) to 127.
    byte[] bigFontChars = {
            5, 4, 6, 9, 8, 9, 9, 3, 5, 5, 7, 8, 4, 6, 4, 7,
            8, 6, 8, 8, 8, 8, 8, 8, 8, 8, 4, 4, 7, 8, 7, 8,
            10, 9, 9, 9, 9, 8, 8, 9, 9, 4, 8, 9, 8, 11, 9, 10,
            9, 10, 9, 9, 8, 9, 9, 12, 9, 9, 8, 5, 7, 5, 7, 8,
            4, 8, 8, 7, 8, 8, 6, 8, 8, 4, 5, 8, 4, 11, 8, 8,
            8, 8, 6, 7, 6, 8, 8, 11, 8, 8, 7, 5, 3, 5, 8, 5};
    byte[] smallFontChars = {
            3, 2, 4, 6, 5, 6, 6, 2, 3, 3, 4, 5, 2, 4, 2, 4,
            5, 3, 5, 5, 5, 5, 5, 5, 5, 5, 2, 2, 4, 5, 4, 5,
            6, 5, 5, 5, 5, 5, 5, 5, 5, 2, 5, 5, 5, 6, 5, 5,
            5, 5, 5, 5, 4, 5, 5, 6, 5, 5, 5, 3, 4, 3, 4, 5,
            3, 5, 5, 4, 5, 5, 4, 5, 5, 2, 3, 5, 2, 6, 5, 5,
            5, 5, 4, 4, 4, 5, 5, 6, 5, 5, 4, 3, 2, 3, 5, 3};
    byte[] chipFontChars = {
            3, 2, 3, 5, 4, 5, 5, 2, 3, 3, 4, 4, 2, 3, 2, 4,
            4, 3, 4, 4, 4, 4, 4, 4, 4, 4, 2, 2, 3, 4, 3, 4,
            5, 4, 4, 4, 4, 4, 4, 4, 4, 2, 4, 4, 4, 5, 4, 4,
            4, 4, 4, 4, 4, 4, 4, 5, 4, 4, 4, 3, 4, 3, 4, 4,
            3, 4, 4, 4, 4, 4, 3, 4, 4, 2, 3, 4, 2, 5, 4, 4,
            4, 4, 3, 4, 3, 4, 4, 5, 4, 4, 4, 3, 2, 3, 4, 3};

    // Abilities screen boxes relative to the image at (9, 25): 0 top resume, 1 left helper,
    // 2 right radar, 3 bottom item. Labels sit inside them; their y is added to 25.
    int[] abilityBoxX = {54, 0, 108, 54};
    int[] abilityBoxY = {0, 55, 55, 110};
    int[] abilityBoxW = {50, 50, 50, 50};
    int[] abilityBoxH = {40, 40, 40, 40};
    int[] abilityLabelX = {66, 12, 120, 66};
    int[] abilityLabelY = {15, 70, 70, 125};

    // Cutscene entries: image index (or 99 for a text box), x, y, start, end (-1 open ended),
    // width, height and, for a text box, its text id. Times are in 500 ms units.
    short[] introScript = {
            0, 8, 16, 0, 12, 160, 96,
            99, 8, 120, 1, 6, 160, 40, 100,
            99, 8, 120, 6, 12, 160, 40, 101,
            1, 8, 16, 12, 600, 160, 96,
            99, 8, 120, 12, 20, 160, 40, 102,
            99, 8, 120, 20, -1, 160, 40, 103,
            -1};
    short[] endingScript = {
            2, 8, 16, 0, 600, 160, 96,
            99, 8, 120, 1, 8, 160, 40, 105,
            99, 8, 120, 8, -1, 160, 40, 106,
            -1};

    // Byte offsets in M_NE.spg of each level's map, layer and actor chunks.
    int[] mapOffsets = {4, 999, 1918, 2651, 3451, 4203};
    int[] layerOffsets = {490, 1447, 2276, 3041, 3817, 4599};
    int[] actorOffsets = {974, 1893, 2632, 3429, 4181, 4993};

    // GameCanvas clears the play view to one colour per level before drawing the map.
    int[] LEVEL_BG_COLORS = {0x20301c, 0x24341e, 0x2c2c34, 0x302418, 0x2a2016, 0x1c2430};
}

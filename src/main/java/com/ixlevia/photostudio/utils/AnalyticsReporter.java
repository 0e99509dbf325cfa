/*
 * Turns a list of saved editing operations into Flurry events, but only when the cached USE_FLURRY
 * setting is "1". Inside one Flurry session it walks the operations in order. For each one it logs
 * a "Save : <name>" event, with parameters read from the operation's data according to its numeric
 * type, and then an "Operations usage" event. It finishes with one "Saved" summary built from the
 * shared application state, the static useActionSets flag and the installed pack count. Each type
 * branch casts the data, so the data's class must match what that branch expects.
 */
package com.ixlevia.photostudio.utils;

import com.flurry.android.FlurryAgent;
import com.ixlevia.colorsplash.components.ColorSplashCookie;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.ActionOperation;
import com.ixlevia.photostudio.data.BlendCookie;
import com.ixlevia.photostudio.data.CollageParams;
import com.ixlevia.photostudio.data.ColorSplashState;
import com.ixlevia.photostudio.data.TextCookie;
import com.ixlevia.svgrender.SvgCookies;

import java.util.Hashtable;
import java.util.Vector;

public final class AnalyticsReporter {

    /**
     * Static and shared by all callers; whatever it holds at the time of a call is reported as
     * use_action_sets in the "Saved" event.
     */
    public static boolean useActionSets = false;

    /**
     * Sends usage statistics of the saved operations to Flurry, if enabled in the settings.
     */
    public static void sendUsageStats(Vector<ActionOperation> selectedActions) {
        // The cached value defaults to "1" when nothing is stored, so reporting is on until the
        // setting is written otherwise.
        if (PSApplication.getInstance().getSettings().isFlagSet("USE_FLURRY")) {

            ColorSplashState state = PSApplication.getState();
            // Any exception in this block is caught below and ends reporting for the remaining
            // operations and the summary without reaching the caller, such as data of an
            // unexpected class or an int array too short for the index read.
            try {
                FlurryAgent.onStartSession(PSApplication.getInstance().getApplicationContext(), 
                        "YOUR_FLURRY_API_KEY");
                for (int operationIndex = 0; operationIndex < selectedActions.size(); operationIndex++) {
                    ActionOperation op = selectedActions.elementAt(operationIndex);
                    // Type 25 carries a vector of sticker cookies and logs one "Save" event per
                    // sticker. An empty vector logs none for that operation, while the usage event
                    // below still fires.
                    if (op.getType() == 25) {
                        @SuppressWarnings("unchecked")
                        Vector<SvgCookies> stickersCookies = (Vector<SvgCookies>) op.getData();
                        for (int i = 0; i < stickersCookies.size(); i++) {
                            SvgCookies sc = stickersCookies.elementAt(i);
                            Hashtable<String, String> eventParams = new Hashtable<String, String>();
                            eventParams.put("sticker_id", String.valueOf(sc.getClipartId()));
                            FlurryAgent.logEvent("Save : " + op.getName(), eventParams);
                        }
                    } else {
                        // Every other type logs exactly one "Save" event; a type matched by none
                        // of the branches below logs it with an empty parameter table.
                        Hashtable<String, String> eventParams = new Hashtable<String, String>();
                        if (op.getType() == 11) {
                            eventParams.put("cs_filter_id", String.valueOf(((ColorSplashCookie)op.getData()).getFilterId()));
                        } else if (op.getType() == 0) {
                            // Type 0 data is either a plain id or an int array whose length picks
                            // the keys: {id, level} gives filter_id and filter_level, a
                            // three-element array gives only sketch_id from index 2, and any other
                            // length adds nothing.
                            if (op.getData() instanceof Integer) {
                                eventParams.put("filter_id", String.valueOf(((Integer) op.getData()).intValue()));
                            } else if (op.getData() instanceof int[]) {
                                int[] cmd = (int[]) op.getData();
                                if (cmd.length == 2) {
									eventParams.put("filter_id", String.valueOf(((int[]) op.getData())[0]));
									eventParams.put("filter_level", String.valueOf(((int[]) op.getData())[1]));
                                } else if (cmd.length == 3) {
                                	eventParams.put("sketch_id", String.valueOf(((int[]) op.getData())[2]));
                            }
                        }
						} else if (op.getType() == 13) {
                            if (op.getData() instanceof Integer) {
                                eventParams.put("effect_id", String.valueOf(((Integer) op.getData()).intValue()));
                            } else if (op.getData() instanceof int[]) {
                                // The array holds the transparency first and the effect id second;
                                // {20, 7} yields effect_id 7 and transparency 70, since 50 is
                                // added to index 0.
                                eventParams.put("effect_id", String.valueOf(((int[]) op.getData())[1]));
                                eventParams.put("transparency", String.valueOf(((int[]) op.getData())[0] + 50));
                            }
                        } else if (op.getType() == 1) {
                            // Accepts either shape: the first element of an int array, or the
                            // Integer itself.
                            eventParams.put("frame_id", String.valueOf(op.getData() instanceof int[] ? ((int[]) op.getData())[0] : ((Integer) op.getData()).intValue()));
                        } else if (op.getType() == 3 ||
                                op.getType() == 4) {
                            if (op.getData() instanceof int[]) {
                                // Index 6 must exist, so the array needs at least seven elements;
                                // values other than 0, 1 and -1 add no sub_type.
                                if (((int[]) op.getData())[6] == 0) {
                                    eventParams.put("sub_type", "Selection type: Circle");
                                } else if (((int[]) op.getData())[6] == 1) {
                                    eventParams.put("sub_type", "Selection type: Line");
                                } else if (((int[]) op.getData())[6] == -1) {
                                    eventParams.put("sub_type", "Selection type: Base");
                                }
                            }
                        } else if (op.getType() == 16) {
                            TextCookie textCookie = (TextCookie) op.getData();
                            eventParams.put("text_length", String.valueOf(textCookie.getText().length()));
                            eventParams.put("text_lines_count", String.valueOf(textCookie.getLinesCount()));
                            eventParams.put("text_border_width", String.valueOf(textCookie.getBorderSize()));
                            if (textCookie.getShapeType() != (DrawFigureBgHelper.ShapeType.NONE)) {
                                eventParams.put("text_shape_type", String.valueOf(textCookie.getShapeType()));
                                eventParams.put("text_shape_fill", String.valueOf(textCookie.getDrawType()));
                            }
                            // %08X prints all 32 bits as unsigned hex, so a negative int such as
                            // -16777216 becomes "#FF000000".
                            eventParams.put("text_color", String.format("#%08X", textCookie.getColor()));
                            eventParams.put("text_texture", String.valueOf(textCookie.getTextureId()));
                            eventParams.put("text_shadow_size", String.valueOf(textCookie.getShadowSize()));
                        } else if (op.getType() == 27) {
                            CollageParams collageParams = (CollageParams) op.getData();
                            eventParams.put("shape_id", String.valueOf(collageParams.getShapeId()));
                            eventParams.put("shape_alpha", String.valueOf(collageParams.getAlpha()));
                            eventParams.put("shape_color", String.format("#%08X", collageParams.getColor()));
                            eventParams.put("shape_texture", String.valueOf(collageParams.getTextureId()));
                            eventParams.put("shape_blur", String.valueOf(collageParams.getBlur()));
                        } else if (op.getType() == 29) {
                            BlendCookie blendCookie = (BlendCookie) op.getData();
                            eventParams.put("blend_id", String.valueOf(blendCookie.getBlendMode()));
                            eventParams.put("blend_mask_id", String.valueOf(blendCookie.getMaskId()));
                        }
                        FlurryAgent.logEvent("Save : " + op.getName(), eventParams);
                    }
                    // Logged once per operation whatever its type, keyed only by the operation's
                    // name.
                    Hashtable<String, String> useParams = new Hashtable<String, String>();
                    useParams.put("operation_type", op.getName());
                    FlurryAgent.logEvent("Operations usage", useParams);
                }
            
                // One summary per call; operations_count is the list size, so an empty list still
                // opens a session that logs only this event.
                Hashtable<String, String> eventParams = new Hashtable<String, String>();
                eventParams.put("use_action_sets", String.valueOf(useActionSets));
                eventParams.put("operations_count", String.valueOf(selectedActions.size()));
                eventParams.put("photo_orientation", String.valueOf(state.getOrientation()));
                eventParams.put("photo_size_type", state.getSizeType());
                int installedPacksCount = PackManager.getInstance().countInstalledPacks();
                eventParams.put("installed_packs_count", String.valueOf(installedPacksCount));
                FlurryAgent.logEvent("Saved", eventParams);
                FlurryAgent.onEndSession(PSApplication.getInstance().getApplicationContext());
            } catch (Exception e) {
            }
        }
    }
}

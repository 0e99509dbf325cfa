/*
 * Keeps the app's catalogue of add-on packs (frames, effects, stickers, textures, backgrounds,
 * fonts) as AddOnPack objects held in a lazily created singleton and backed by PackStorage. On
 * first construction each known id is either loaded from storage (through getFixedPack) or created
 * with default path, name, size and flags and persisted through savePackInfo before it goes into
 * the in-memory table. Instance methods read that table for lookups, ordered lists and installed
 * counts, while the static helpers map a pack id to its category, description, display name, icon
 * and loaded message using fixed id groups. The id arrays and the switch statements list the same
 * groups, so adding a pack means updating both along with a constructor block.
 */
package com.ixlevia.photostudio.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.AddOnPack;
import com.ixlevia.photostudio.storage.PackStorage;
import com.ixlevia.photostudiofd.R;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Raw Hashtable and Vector types are used throughout, so values are cast back to AddOnPack on
 * read.
 */
@SuppressWarnings("rawtypes")
public final class PackManager {
	// Order in which the packs are returned by getSortedPacks()
	private static final int[] sortedIds = {42, 40, 41, 23, 39, 24, 38, 25, 19, 22, 37, 36, 32, 33, 34, 17, 29, 18, 21, 27, 26,
			20, 1, 2, 12, 13, 7, 14, 10, 4, 3, 9, 6, 8, 15, 16, 28, 30, 31, 35};

	// Packs returned by getAllPacks()
	private static final int[] allPackIds = {42, 40, 39, 36, 32, 33, 34, 17, 3, 9, 6, 8, 22, 15, 20, 26, 27, 29, 12, 14, 21, 25,
			10, 7, 13, 18, 19, 23, 24, 38, 16, 28, 30, 31, 35, 37, 41};

	// Frame pack ids
	public final static int[] frameIds = {3, 6, 8, 9, 17, 32, 33, 34, 36, 39, 42};

	// Texture pack ids, including the background packs
	public final static int[] textureIds = {15, 20, 26, 27, 29, 22, 37, 41};

	// Texture pack ids without the background packs
	public final static int[] textureSubsetIds = {15, 20, 26, 27, 29};

	// Effect pack ids
	public final static int[] effectIds = {7, 10, 13, 18, 19, 23, 24, 38};

	// Sticker pack ids
	public final static int[] stickerIds = {12, 14, 21, 25, 40};

	// Font pack ids
	public final static int[] fontIds = {16, 28, 30, 31, 35};

	// Background pack ids
	public final static int[] backgroundIds = {22, 37, 41};

    /**
     * Evaluated once when the class is initialised, so PSApplication must already be available at
     * that point. It is passed as the size of pack 38, picked by the same memory test that picks
     * that pack's "hr" or "lr" path.
     */
    public final static int packColor = isLargeMemoryDevice() ? 5589578 : 1318866;

	/**
	 * Created on the first getInstance call and then shared by every caller, including the static
	 * sticker checks.
	 */
	private static PackManager instance;

	/**
	 * Maps the pack id, autoboxed to Integer, to its AddOnPack. It is filled only by the
	 * constructor; updatePack writes to storage and leaves this table as it is.
	 */
	private Hashtable packs;
	
	/**
	 * Lazily builds the single instance. The first call runs the constructor's full load-or-create
	 * pass against PackStorage, so later calls are cheap.
	 */
	public static PackManager getInstance() {
		if (instance == null) {
			instance = new PackManager();
		}
		return instance;
	}

	/**
	 * Each block below follows one pattern: if storage has no record for the id, it builds a
	 * default AddOnPack, sets installed and enabled, and saves it so the next run takes the load
	 * branch. Otherwise it loads the stored record through getFixedPack. The result is put into
	 * the table in both cases. Blocks run in order, and every id gets exactly one entry, 40 in
	 * all.
	 */
	PackManager() {
		// Initialize if the hashtable is null
		if (packs == null) {
			packs = new Hashtable();
			// Reused by every block. Each branch assigns it before the put, so a block never
			// stores the previous pack.
			AddOnPack pack = null;

            if (!packs.containsKey(42)) {
                if (!PackStorage.getInstance().hasPack(42)) {
                    // Constructor arguments are id, path, name and size, in the same order
                    // updatePack passes them.
                    pack = new AddOnPack(42, "aframes11_2", "aframes11_2", 15468441);
                    pack.setInstalled(false);
                    pack.setEnabled(true);

                    savePackInfo(pack);
                } else {
                    pack = getFixedPack(42);
                }

                packs.put(pack.getId(), pack);
            }

            if (!packs.containsKey(39)) {
                if (!PackStorage.getInstance().hasPack(39)) {
                    pack = new AddOnPack(39, "aframes10_2", "aframes10_2", 15443894);
                    pack.setInstalled(false);
                    pack.setEnabled(true);

                    savePackInfo(pack);
                } else {
                    pack = getFixedPack(39);
                }

                packs.put(pack.getId(), pack);
            }
			
            if (!packs.containsKey(38)) {
                if (!PackStorage.getInstance().hasPack(38)) {
                    // Only the path carries the memory variant: on a large-memory device it is
                    // "seffects8hr", otherwise "seffects8lr". The name stays "seffects8", so
                    // getPackByName finds the pack on either kind of device.
                    pack = new AddOnPack(38,
                            "seffects8" + (isLargeMemoryDevice() ? "hr" : "lr"),
                            "seffects8",
                            packColor);
                    pack.setInstalled(false);
                    pack.setEnabled(true);

                    savePackInfo(pack);
                } else {
                    pack = getFixedPack(38);
                }

                packs.put(pack.getId(), pack);
            }
			
            if (!packs.containsKey(37)) {
                if (!PackStorage.getInstance().hasPack(37)) {
                    pack = new AddOnPack(37, "backgrounds1_1", "backgrounds1_1", 14405013);
                    pack.setInstalled(false);
                    // Both background packs start disabled in the stored record, unlike the frame
                    // packs above.
                    pack.setEnabled(false);

                    savePackInfo(pack);
                } else {
                    pack = getFixedPack(37);
                }

                packs.put(pack.getId(), pack);
            }
			
            if (!packs.containsKey(41)) {
                if (!PackStorage.getInstance().hasPack(41)) {
                    pack = new AddOnPack(41, "backgrounds2", "backgrounds2", 19908678);
                    pack.setInstalled(false);
                    pack.setEnabled(false);

                    savePackInfo(pack);
                } else {
                    pack = getFixedPack(41);
                }

                packs.put(pack.getId(), pack);
            }

            
			if (!packs.containsKey(17)) {
				if (!PackStorage.getInstance().hasPack(17)) {
					pack = new AddOnPack(17,  "aframes5", "aframes5", 2568807);
					pack.setInstalled(false);
					pack.setEnabled(true);
					
					savePackInfo(pack);
				} else {
					pack = getFixedPack(17);
				}
				packs.put(pack.getId(), pack);
			}
			

			if (!packs.containsKey(15)) {
				if (!PackStorage.getInstance().hasPack(15)) {
					pack = new AddOnPack(15, "textures3", "textures3", 2170530);
					pack.setInstalled(false);
					pack.setEnabled(true);
					
					savePackInfo(pack);
				} else {
					pack = getFixedPack(15);
				}
				// Cleared after the record has been saved or loaded, so storage keeps enabled=true
				// for a new pack while this instance reports it disabled.
				pack.setEnabled(false);
				packs.put(pack.getId(), pack);				
			}
			
            if (!packs.containsKey(20)) {
                if (!PackStorage.getInstance().hasPack(20)) {
                    pack = new AddOnPack(
                            20,
                            "textures4",
                            "textures4",
                            1911907);
                    pack.setInstalled(false);
                    pack.setEnabled(true);

                    savePackInfo(pack);
                } else {
                    pack = getFixedPack(20);
                }
                // The same post-save override as pack 15 also applies to 26, 27, 29, 22 and 14. In
                // the load branch it also hides a stored enabled=true in memory without changing
                // the stored value.
                pack.setEnabled(false);
                packs.put(pack.getId(), pack);
            }
			
            if (!packs.containsKey(26)) {
                if (!PackStorage.getInstance().hasPack(26)) {
                    pack = new AddOnPack(
                            26,
                            "textures5",
                            "textures5",
                            2857040);
                    pack.setInstalled(false);
                    pack.setEnabled(true);

                    savePackInfo(pack);
                } else {
                    pack = getFixedPack(26);
                }
                pack.setEnabled(false);
                packs.put(pack.getId(), pack);
            }
			
            if (!packs.containsKey(27)) {
                if (!PackStorage.getInstance().hasPack(27)) {
                    pack = new AddOnPack(
                            27,
                            "textures6",
                            "textures6",
                            1743235);
                    pack.setInstalled(false);
                    pack.setEnabled(true);

                    savePackInfo(pack);
                } else {
                    pack = getFixedPack(27);
                }
                pack.setEnabled(false);
                packs.put(pack.getId(), pack);
            }
			
            if (!packs.containsKey(29)) {
                if (!PackStorage.getInstance().hasPack(29)) {
                    pack = new AddOnPack(
                            29,
                            "textures7",
                            "textures7",
                            1788045);
                    pack.setInstalled(false);
                    pack.setEnabled(true);

                    savePackInfo(pack);
                } else {
                    pack = getFixedPack(29);
                }
                pack.setEnabled(false);
                packs.put(pack.getId(), pack);
            }
			

			if (!packs.containsKey(22)) {
				if (!PackStorage.getInstance().hasPack(22)) {
					pack = new AddOnPack(22, "bigtextures1", "bigtextures1", 5208577);
					pack.setInstalled(false);
					pack.setEnabled(true);
					
					savePackInfo(pack);
				} else {
					pack = getFixedPack(22);
				}
				pack.setEnabled(false);
				packs.put(pack.getId(), pack);				
			}

            //Наклейки 2.1
			if (!packs.containsKey(14)) {
				if (!PackStorage.getInstance().hasPack(14)) {
					pack = new AddOnPack(14, "stickers2_1", "stickers2_1", 3483459);
					pack.setInstalled(false);
					pack.setEnabled(true);
					
					savePackInfo(pack);
				} else {
					pack = getFixedPack(14);
				}
				// Pack 14 is disabled in memory whichever branch ran, while pack 21 below keeps
				// the stored or default flag.
				pack.setEnabled(false);
				packs.put(pack.getId(), pack);				
			}

            //Наклейки 3.0
			if (!packs.containsKey(21)) {
				if (!PackStorage.getInstance().hasPack(21)) {
					pack = new AddOnPack(21, "stickers3", "stickers3", 9819085);
					pack.setInstalled(false);
					pack.setEnabled(true);
					
					savePackInfo(pack);
				} else {
					pack = getFixedPack(21);					
				}
				packs.put(pack.getId(), pack);				
			}
			
			if (!packs.containsKey(25)) {
				if (!PackStorage.getInstance().hasPack(25)) {
					pack = new AddOnPack(25, "stickers4", "stickers4", 2141902);
					pack.setInstalled(false);
					pack.setEnabled(true);
					
					savePackInfo(pack);
				} else {
					pack = getFixedPack(25);					
				}
				packs.put(pack.getId(), pack);
			}
			
            //Наклейки  Summer&Love
			if (!packs.containsKey(40)) {
				if (!PackStorage.getInstance().hasPack(40)) {
					pack = new AddOnPack(40, "stickers5", "stickers5", 868409);
					pack.setInstalled(false);
					pack.setEnabled(true);
					
					savePackInfo(pack);
				} else {
					pack = getFixedPack(40);					
				}
				packs.put(pack.getId(), pack);
			}
			
			if (!packs.containsKey(12)) {
				if (!PackStorage.getInstance().hasPack(12)) {
					pack = new AddOnPack(12, "stickers1_1", "stickers1_1", 3821824);
					pack.setInstalled(false);
					// This default is stored as disabled. The load branch also forces
					// enabled=false, but only in memory.
					pack.setEnabled(false);
					
					savePackInfo(pack);					
				} else {
					pack = getFixedPack(12);					
					// Applied after getFixedPack, so a previously stored enabled=true stays in
					// storage while this instance reports pack 12 disabled.
					pack.setEnabled(false);
				}
				packs.put(pack.getId(), pack);				
			}
			
						
			if (!packs.containsKey(1)) {
				if (!PackStorage.getInstance().hasPack(1)) {
					pack = new AddOnPack(1, "http://downloads.example/ps/effects1", "filters1", 1304678);
					// Packs 1, 2 and 4 are the only ones created as already installed; they are
					// also the ids that isPurchasable rejects and allPackIds leaves out.
					pack.setInstalled(true);
					pack.setEnabled(true);				
					
					savePackInfo(pack);
				} else {
					pack = getFixedPack(1);					
				}				
				packs.put(pack.getId(), pack);
			}
			
            // Рамки
			if (!packs.containsKey(2)) {
				if (!PackStorage.getInstance().hasPack(2)) {
					pack = new AddOnPack(2, "picframes", "picframes", 1766552);
					pack.setInstalled(true);
					pack.setEnabled(true);
					
					savePackInfo(pack);
				} else {
					pack = getFixedPack(2);					
				}
				packs.put(pack.getId(), pack);
			} 
			
            //Спец эффекты 6
			if (!packs.containsKey(23)) {
				if (!PackStorage.getInstance().hasPack(23)) {
					pack = new AddOnPack(23, "seffects6", "seffects6", 984839);
					pack.setInstalled(false);
					pack.setEnabled(true);
					
					savePackInfo(pack);
				} else {
					pack = getFixedPack(23);					
				}				
				packs.put(pack.getId(), pack);
			}
			
            //Спец эффекты 7
			if (!packs.containsKey(24)) {
				if (!PackStorage.getInstance().hasPack(24)) {
					pack = new AddOnPack(24, "seffects7", "seffects7", 6170434);
					pack.setInstalled(false);
					pack.setEnabled(true);
					
					savePackInfo(pack);
				} else {
					pack = getFixedPack(24);					
				}				
				packs.put(pack.getId(), pack);
			}
			
            //Спец эффекты 1
			if (!packs.containsKey(7)) {
				if (!PackStorage.getInstance().hasPack(7)) {
					// The path and the name differ here, and getPackByName matches the name
					// "seffects1", not the path.
					pack = new AddOnPack(7, "aseffects1", "seffects1", 4873900);
					pack.setInstalled(false);
					pack.setEnabled(true);					
					
					savePackInfo(pack);
				} else {
					pack = getFixedPack(7);					
				}				
				packs.put(pack.getId(), pack);
			}

            //Спец эффекты 4
			if (!packs.containsKey(18)) {				
				if (!PackStorage.getInstance().hasPack(18)) {
					pack = new AddOnPack(18, "seffects4", "seffects4", 9614837);
					pack.setInstalled(false);
					pack.setEnabled(true);
					
					savePackInfo(pack);
				} else {
					pack = getFixedPack(18);					
				}				
				packs.put(pack.getId(), pack);
			}
			
            //Спец эффекты 5
			if (!packs.containsKey(19)) {
				if (!PackStorage.getInstance().hasPack(19)) {
					pack = new AddOnPack(19, "seffects5", "seffects5", 7401102);
					pack.setInstalled(false);
					pack.setEnabled(true);
					
					savePackInfo(pack);
				} else {
					pack = getFixedPack(19);					
				}				
				packs.put(pack.getId(), pack);
			}
			
            //Спец эффекты 3
			if (!packs.containsKey(13)) {
				if (!PackStorage.getInstance().hasPack(13)) {
					pack = new AddOnPack(13, "seffects3", "seffects3", 3195214);
					pack.setInstalled(false);
					pack.setEnabled(true);
					
					savePackInfo(pack);
				} else {
					pack = getFixedPack(13);					
				}				
				packs.put(pack.getId(), pack);
			}
			
            //Спец эффекты 2
			if (!packs.containsKey(10)) {
				if (!PackStorage.getInstance().hasPack(10)) {
					pack = new AddOnPack(10, "seffects2", "seffects2", 3330646);
					pack.setInstalled(false);
					pack.setEnabled(true);
					
					savePackInfo(pack);					
				} else {
					pack = getFixedPack(10);					
				}				
				packs.put(pack.getId(), pack);
			}
			
            //Новый год Art
			if (!packs.containsKey(8)) {				
				if (!PackStorage.getInstance().hasPack(8)) {					
					pack = new AddOnPack(8, "aframes3", "aframes3", 9021752);
					pack.setInstalled(false);
					pack.setEnabled(true);
					
					savePackInfo(pack);					
				} else {
					pack = getFixedPack(8);					
				}				
				packs.put(pack.getId(), pack);
			}
			
            //14 февраля Art
			if (!packs.containsKey(9)) {
				if (!PackStorage.getInstance().hasPack(9)) {
					pack = new AddOnPack(9, "aframes4", "aframes4", 5808303);
					pack.setInstalled(false);
					pack.setEnabled(true);
					
					savePackInfo(pack);					
				} else {
					pack = getFixedPack(9);					
				}				
				packs.put(pack.getId(), pack);
			}

            //Инструменты
			if (!packs.containsKey(4)) {
				if (!PackStorage.getInstance().hasPack(4)) {					
					pack = new AddOnPack(4, "magictools", "magictools", 366554);
					pack.setInstalled(true);
					pack.setEnabled(true);	
					
					savePackInfo(pack);								
				} else {
					pack = getFixedPack(4);					
				}								
				packs.put(pack.getId(), pack);
			}

            //Лето
            if (!packs.containsKey(3)) {
                if (!PackStorage.getInstance().hasPack(3)) {
                    pack = new AddOnPack(3, "aframes1_1", "aframes1_1", 4204339);
                    pack.setInstalled(false);
                    pack.setEnabled(true);

                    savePackInfo(pack);
                } else {
                    pack = getFixedPack(3);
                }
                packs.put(pack.getId(), pack);
            }

            if (!packs.containsKey(6)) {
                if (!PackStorage.getInstance().hasPack(6)) {
                    pack = new AddOnPack(6, "aframes2_1", "aframes2_1", 12612753);
                    pack.setInstalled(false);
                    pack.setEnabled(true);

                    savePackInfo(pack);
                } else {
                    pack = getFixedPack(6);
                }
                packs.put(pack.getId(), pack);
            }

			if (!packs.containsKey(16)) {
				if (!PackStorage.getInstance().hasPack(16)) {
					// All five font packs start both uninstalled and disabled.
					pack = new AddOnPack(16, "fonts1_1", "fonts1_1", 6146428);
					pack.setInstalled(false);
					pack.setEnabled(false);
					
					savePackInfo(pack);					
				} else {
					pack = getFixedPack(16);					
				}								
				packs.put(pack.getId(), pack);
			}

            //Шрифты 2
			if (!packs.containsKey(28)) {
				if (!PackStorage.getInstance().hasPack(28)) {
					pack = new AddOnPack(28, "fonts2", "fonts2", 459604);
					pack.setInstalled(false);
					pack.setEnabled(false);					
					
					savePackInfo(pack);										
				} else {
					pack = getFixedPack(28);					
				}								
				packs.put(pack.getId(), pack);
			}
			
            //Шрифты 3
			if (!packs.containsKey(30)) {
				if (!PackStorage.getInstance().hasPack(30)) {
					pack = new AddOnPack(30, "fonts3", "fonts3", 2554376);
					pack.setInstalled(false);
					pack.setEnabled(false);					
					
					savePackInfo(pack);										
				} else {
					pack = getFixedPack(30);					
				}								
				packs.put(pack.getId(), pack);
			}
			
            // Шрифты 4
			if (!packs.containsKey(31)) {
				if (!PackStorage.getInstance().hasPack(31)) {
					pack = new AddOnPack(31, "fonts4_1", "fonts4_1", 1141060);
					pack.setInstalled(false);
					pack.setEnabled(false);
					
					savePackInfo(pack);					
				} else {
					pack = getFixedPack(31);					
				}								
				packs.put(pack.getId(), pack);
			}
			
            // Шрифты кириллица
			if (!packs.containsKey(35)) {
				if (!PackStorage.getInstance().hasPack(35)) {
					pack = new AddOnPack(35, "fonts5", "fonts5", 1646104);
					pack.setInstalled(false);
					pack.setEnabled(false);
					
					savePackInfo(pack);					
				} else {
					pack = getFixedPack(35);					
				}								
				packs.put(pack.getId(), pack);
			}
			
            //Новый год
			if (!packs.containsKey(32)) {
				if (!PackStorage.getInstance().hasPack(32)) {
					pack = new AddOnPack(32, "artframes2", "artframes2", 1987355);
					pack.setInstalled(false);
					pack.setEnabled(true);					
					
					savePackInfo(pack);					
				} else {
					pack = getFixedPack(32);					
				}				
				packs.put(pack.getId(), pack);				
			}

			if (!packs.containsKey(33)) {
				if (!PackStorage.getInstance().hasPack(33)) {
					pack = new AddOnPack(33, "artframes3", "artframes3", 1014100);
					pack.setInstalled(false);
					pack.setEnabled(true);					
					
					savePackInfo(pack);
				} else {
					pack = getFixedPack(33);					
				}				
				packs.put(pack.getId(), pack);
			}
			

            //ArtRomantic
			if (!packs.containsKey(34)) {
				if (!PackStorage.getInstance().hasPack(34)) {
					pack = new AddOnPack(34, "artframes4", "artframes4", 1487279);
					pack.setInstalled(false);
					pack.setEnabled(true);					
					
					savePackInfo(pack);					 					
				} else {
					pack = getFixedPack(34);					
				}				
				packs.put(pack.getId(), pack);
			}
			
			// Wood, Glass & Steel
			if (!packs.containsKey(36)) {
				if (!PackStorage.getInstance().hasPack(36)) {
					pack = new AddOnPack(36, "artframes5_1", "artframes5_1", 2088046);
					pack.setInstalled(false);
					pack.setEnabled(true);					
					
					savePackInfo(pack);					 					
				} else {
					pack = getFixedPack(36);					
				}				
				packs.put(pack.getId(), pack);
			}
		}
	}	
	
	/**
	 * Returns a localised description from the app resources, or an empty string for ids with no
	 * case, such as 5, 11 or 99. Several ids share one text: 8 and 32, 6 and 33, and 34 and 39.
	 */
	public static String getDescription(int packId, Context context) {
		String description = "";
		Resources res = context.getResources();
		switch (packId) {
		case 0:
			description = res.getString(R.string.pro_version_description);
			break;
		case 1:
			description = res.getString(R.string.filters_pack_1_description);
			break;
		case 2:
			description = res.getString(R.string.picframes_description);
			break;
		case 3:
			description = res.getString(R.string.summer_frames_description);
			break;
		case 4:
			description = res.getString(R.string.magic_tools_description);
			break;
		case 6:
			description = res.getString(R.string.holidays_pack_description);
			break;
		case 7:
			description = res.getString(R.string.effects_pack_description);
			break;
		case 8:
			description = res.getString(R.string.christmas_pack_description);
			break;
		case 9:
			description = res.getString(R.string.valentine_frames_pack_description);
			break;
		case 10:
			description = res.getString(R.string.spec_effects_2_pack_description);
			break;
		case 12:
			description = res.getString(R.string.stickers_pack_description);
			break;
		case 13:
			description = res.getString(R.string.spec_effects_3_pack_description);
			break;
		case 14:
			description = res.getString(R.string.stickers_pack_2_description);
			break;
		case 15:
			description = res.getString(R.string.textures_pack_3_description);
			break;
		case 16:
			description = res.getString(R.string.fonts_pack_description);
			break;
		case 17:
			description = res.getString(R.string.narrow_frames_description);
			break;
		case 18:
			description = res.getString(R.string.spec_effects_pack_4_description);
			break;
		case 19:
			description = res.getString(R.string.spec_effects_pack_5_description);
			break;
		case 20:
			description = res.getString(R.string.textures_pack_4_description);
			break;
		case 21:
			description = res.getString(R.string.stickers_3_pack_description);
			break;
		case 22:
			description = res.getString(R.string.big_textures_pack_description);
			break;
		case 23:
			description = res.getString(R.string.effects_pack_6_description);
			break;
		case 24:
			description = res.getString(R.string.effects_pack_7_description);
			break;
		case 25:
			description = res.getString(R.string.stickers_pack_4_description);
			break;
		case 26:
			description = res.getString(R.string.textures_pack_5_description);
			break;
		case 27:
			description = res.getString(R.string.textures_pack_6_description);
			break;
		case 28:
			description = res.getString(R.string.fonts_pack_2_description);
			break;
		case 29:
			description = res.getString(R.string.textures_pack_7_description);
			break;
		case 30:
			description = res.getString(R.string.fonts_pack_3_description);
			break;
		case 31:
			description = res.getString(R.string.fonts_pack_4_description);
			break;
		case 32:
			description = res.getString(R.string.christmas_pack_description);
			break;
		case 33:
			description = res.getString(R.string.holidays_pack_description);
			break;
		case 34:
			description = res.getString(R.string.art_romantic_frames_description);
			break;
		case 35:
			description = res.getString(R.string.cyrillic_fonts_pack_description);
			break;
		case 36:
			description = res.getString(R.string.art_frames_pack_5_description);
			break;
		case 37:
			description = res.getString(R.string.backgrounds_1_descrption);
			break;
		case 38:
			// This is the only description built from a format string; the number 15 is
			// substituted into the resource text.
			description = String.format(res.getString(R.string.general_effects_descrption), 15);
			break;
		case 39:
			description = res.getString(R.string.art_romantic_frames_description);
			break;
		case 40:
			description = res.getString(R.string.summer_stickers_description);
			break;
		case 41:
			description = res.getString(R.string.backgrounds_2_pack_description);
			break;
		case 42:
			description = res.getString(R.string.travel_frames_pack_description);
			break;
		default:
			break;
		}

		return description;
	}

	/**
	 * Passes the whole object to PackStorage.storePack, whereas savePackInfo passes its fields one
	 * by one.
	 */
	public static void storePack(AddOnPack pack) {
		PackStorage.getInstance().storePack(pack);
	}

	/**
	 * Linear scan that stops at the first match. It returns false for an empty array.
	 */
	private static boolean contains(int[] ids, int id) {
		boolean contains = false;
		for(int i=0; i<ids.length; i++) {
			if(ids[i] == id) {
				contains = true;
				break;
			}
		}
		return contains;
	}

	/**
	 * The order is fixed: index 0 is the "all" entry, followed by effects, frames, texture,
	 * stickers and font. Callers that map a tab position to a category depend on this order.
	 */
	public static String[] getCategoryNames(Resources resources) {
		String[] catNames = {
				resources.getString(R.string.all),
				resources.getString(R.string.effects),
				resources.getString(R.string.frames),
				resources.getString(R.string.texture),
				resources.getString(R.string.stickers),
				resources.getString(R.string.font)
		};
		return catNames;
	}
	
	/**
	 * Returns null for any id the constructor did not register, such as 0, 5 or 99. Callers that
	 * dereference the result must pass a registered id.
	 */
	public final AddOnPack getPack(int packId) {
		if (packs.containsKey(Integer.valueOf(packId))) {
			return (AddOnPack) packs.get(Integer.valueOf(packId));
		} else {
			return null;
		}
	}

    /**
     * Scans every pack in the table's enumeration order and returns the first whose name equals
     * resName, or null. The default names are all distinct, so the order only matters if stored
     * records share a name.
     */
    public final AddOnPack getPackByName(String resName) {
        Enumeration elements = packs.elements();

        AddOnPack result = null;

        while (elements.hasMoreElements()) {
            AddOnPack pack = (AddOnPack) elements.nextElement();
            if (pack.getName().equals(resName)) {
                result = pack;
                break;
            }
        }

        return result;
    }
	
	/**
	 * The groups here match the id arrays: frames are frameIds, effects are effectIds, and so on.
	 * The texture group also covers the background packs 22, 37 and 41, as textureIds does. Ids 0,
	 * 1, 2 and 4 fall to the default and return an empty string.
	 */
	public static String getLoadedMessage(int packId, Context context){
		final Resources res = context.getResources();
		String loadedMessage = "";
		
		switch (packId) {
		case 3:
		case 6:
		case 8:
		case 9:
		case 17:
		case 32:
		case 33:
		case 34:
		case 36:
		case 39:
		case 42:
			loadedMessage = res.getString(R.string.frames_pack_loaded);
			break;
		case 7:
		case 10:
		case 13:
		case 18:
		case 19:
		case 23:
		case 24:
		case 38:
			loadedMessage = res.getString(R.string.effects_pack_loaded);
			break;
		case 12:
		case 14:
		case 21:
		case 25:
		case 40:
			loadedMessage = res.getString(R.string.stickers_pack_loaded);
			break;
		case 15:
		case 20:
		case 22:
		case 26:
		case 27:
		case 29:
		case 37:
		case 41:
			loadedMessage = res.getString(R.string.textures_pack_loaded);
			break;
		case 16:
		case 28:
		case 30:
		case 31:
		case 35:
			loadedMessage = res.getString(R.string.fonts_installed_message);
			break;
		default:
			break;
		}
		return loadedMessage;
	}
	
	/**
	 * Returns fixed English titles rather than resource strings, so these names are the same in
	 * every locale. Unknown ids get an empty string.
	 */
	public static String getPackName(int packId) {
		switch (packId) {
		case 0:
			return "Photo Studio PRO";
		case 1:
			return "Filters Pack";
		case 2:
			return "Picframes Templates";
		case 3:
			return "Summer Frames Pack";
		case 4:
			return "Magic Tools Pack";
		case 6:
			return "Holidays Frames Pack";
		case 7:
			return "Special Effects Pack";
		case 8:
			return "Christmas Frames Pack";
		case 9:
			return "Valentine's Day Frames";
		case 10:
			return "Special Effects Pack 2";
		case 12:
			return "Stickers Pack";
		case 13:
			return "Special Effects Pack 3";
		case 14:
			return "Stickers Pack 2";
		case 15:
			return "Holidays Textures";
		case 16:
			return "Fonts Pack";
		case 17:
			return "Art Frames Pack";
		case 18:
			return "Special Effects Pack 4";
		case 19:
			return "Christmas Effects";
		case 20:
			return "Christmas Textures";
		case 21:
			return "Christmas Stickers";
		case 22:
			return "Collage Backgrounds";
		case 23:
			return "Films Effects";
		case 24:
			return "Flowers Effects";
		case 25:
			return "Romantic Stickers";
		case 26:
			return "Romantic Textures";
		case 27:
			return "Flowers textures";
		case 28:
			return "Fonts Pack 2";
		case 29:
			return "Art Flowers";
		case 30:
			return "Fonts Pack 3";
		case 31:
			return "Fonts Pack 4";
		case 32:
			return "Art Christmas Frames";
		case 33:
			return "Art Holidays Frames";
		case 34:
			return "Art Romantic Frames";
		case 35:
			return "Cyrillic fonts";
		case 36:
			return "Wood, Glass & Steel";
		case 37:
			return "Backgrounds";
		case 38:
			return "Impressions Effects";
		case 39:
			return "Romantic Frames";
		case 40:
			return "Summer & Love";
		case 41:
			return "Streets Backgrounds";
		case 42:
			return "Travelling Frames";
		default:
			return "";
		}		
	}
	
	/**
	 * Only the three packs that start installed are excluded. Every other value returns true,
	 * including 0 and ids that are not registered.
	 */
	public static final boolean isPurchasable(int packId) {
		return ((packId != 1) 
				&& (packId != 2)
				&& (packId != 4));
	}
		
	/**
	 * Keeps the order of packIds and adds one element per id. An unregistered id puts a null
	 * element at its position, so the size always equals packIds.length.
	 */
	public final Vector getPacks(int[] packIds) {
		Vector v = new Vector();
		
		for (int i = 0; i < packIds.length; i++) {
			v.addElement(this.getPack(packIds[i]));
		}
				
		return v;
	}

	/**
	 * Every id must be registered, because getPack's result is dereferenced directly. It stops at
	 * the first uninstalled pack, and an empty array returns false.
	 */
	public final boolean hasMissingPack(int[] ids) {
		boolean result = false;
		for (int id : ids) {
			if (!getPack(id).isInstalled()) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Whether items of the pack may be used, as the catalogues ask: built-in (0) and custom (99)
	 * items always, a pack's once it is on the device. Unregistered ids return false.
	 */
	public final boolean isPackInstalled(int packId) {		
		// && binds tighter than ||, so the null check guards only the isInstalled call. Ids 0 and
		// 99 return true before any table lookup.
		return packId == 0 || packId == 99 || getPack(packId) != null && getPack(packId).isInstalled();
	}
	
	/**
	 * sortedIds lists all 40 registered ids, including 1, 2 and 4, so no element of this Vector is
	 * null.
	 */
	public final Vector getSortedPacks() {
		Vector v = new Vector();
		for (int i = 0; i < sortedIds.length; i++) {
			v.addElement(this.getPack(sortedIds[i]));
		}
				
		return v;
	}
	
	/**
	 * allPackIds holds 37 ids: every registered pack except 1, 2 and 4. This list, and the two
	 * counters built on it, therefore leave out the three packs created as installed.
	 */
	public final Vector getAllPacks() {
		Vector v = new Vector();
		for (int i = 0; i < allPackIds.length; i++) {
			v.addElement(this.getPack(allPackIds[i]));
		}
				
		return v;
	}
	
	
	/**
	 * Ignores packs that are not in the table. For a registered one it writes a reset record to
	 * storage: same id, path, name and size, not installed, progress 0, and the caller's enabled
	 * flag. The object in the table is not replaced, so getPack still returns the old state until
	 * the next process start reloads from storage.
	 */
	public final void updatePack(AddOnPack pack) {
		if (packs.containsKey(Integer.valueOf(pack.getId()))) {
			AddOnPack newPack = new AddOnPack(pack.getId(), pack.getPath(), pack.getName(), pack.getSize());
			newPack.setInstalled(false);
			newPack.setEnabled(pack.isEnabled());
			newPack.setProgress(0);			
			savePackInfo(newPack);
		}
	}
	
	public final boolean hasAnyInstalledPack() {		
		boolean isInstalled = false;
		// Iterates the 37 ids of getAllPacks, so a device where only packs 1, 2 and 4 are
		// installed still returns false.
		Vector packList = getAllPacks();
		for (int i = 0; i < packList.size(); i++) {					
			if (((AddOnPack) packList.elementAt(i)).isInstalled()) {
				isInstalled = true;
				break;
			}			
		}
		return isInstalled;
	}
	
	/**
	 * Counts over getAllPacks. For example, with packs 1, 3 and 40 installed the result is 2,
	 * because pack 1 is not in allPackIds.
	 */
	public final int countInstalledPacks() {
		int counter = 0;
		Vector packList = getAllPacks();
				
		for (int i = 0; i < packList.size(); i++) {					
			if (((AddOnPack) packList.elementAt(i)).isInstalled()) {
				++counter;
			}			
		}
		
		return counter;
	}
	
	/**
	 * Flattens the pack into PackStorage.savePackInfo, including installed, enabled and progress.
	 * This is the call the constructor uses to make a default record persist.
	 */
	public static void savePackInfo(AddOnPack pack) {
		PackStorage.getInstance().savePackInfo(pack.getId(), pack.getPath(), pack.getName(), pack.getSize(),
				pack.isInstalled(), pack.isEnabled(), pack.getProgress());
	}
	

	public static boolean isStickerPack(int packId) {			
		return contains(stickerIds, packId);
	}
	
	public static boolean isFramePack(int packId) {
		return contains(frameIds, packId);
	}

	public static boolean isEffectPack(int packId) {
		return contains(effectIds, packId);
	}
	
	public static boolean isFontPack(int packId) {
		return contains(fontIds, packId);
	}
	
	/**
	 * Counts background ids as textures too, so 37 and 41 return true here and from
	 * isBackgroundPack. Id 22 is a texture only.
	 */
	public static boolean isTexturePack(int packId) {		
		return contains(textureIds, packId);
	}
	
	public static boolean isBackgroundPack(int packId) {
		return contains(backgroundIds, packId);
	}
	
	/**
	 * Returns the position in textureIds, so the order of that array matters. For example, 15
	 * gives 0, 26 gives 2, 41 gives 7, and an id outside the array gives -1.
	 */
	public static int indexOfTexturePack(int packId) {
		for (int i=0; i<PackManager.textureIds.length; i++) {
			if (packId == PackManager.textureIds[i]) {
				return i;
			}
		}
		return -1;
	}
	/**
	 * With the current frameIds, 42 is the last element, so this returns 10. The result changes if
	 * frame ids are added or reordered.
	 */
	public static int getTravelFramesIndex() {
		for (int i=0; i<PackManager.frameIds.length; i++) {
			if (42 == PackManager.frameIds[i]) {
				return i;
			}
		}
		return -1;
	}	
	
	/**
	 * Any id without a case, including 0 and unknown ids, gets the ps_pro drawable, so this method
	 * never returns an unset value.
	 */
	public static int getPackIcon(int packId) {
		switch (packId) {
		case 1:
			return R.drawable.filter_pac_1;
		case 2:
			return R.drawable.p_f_pac;
		case 3:
			return R.drawable.s_f;
		case 4:
			return R.drawable.magic_pac;	
		case 6:
			return R.drawable.holidays;
		case 7:
			return R.drawable.pack_effects;
		case 8:
			return R.drawable.christmass_pack;
		case 9:
			return R.drawable.valentine_pack;
		case 10:
			return R.drawable.valentine_effects;
		case 12:
			return R.drawable.cliparts;
		case 13:
			return R.drawable.pack_effects3;
		case 14:
			return R.drawable.stickers2;
		case 15:
			return R.drawable.texture_pac3;
		case 16:
			return R.drawable.fonts;
		case 17:
			return R.drawable.frame_narrow;
		case 18:
			return R.drawable.pack_effects4;
		case 19:
			return R.drawable.pack_effects5;
		case 20:
			return R.drawable.texture_pac4;
		case 21:
			return R.drawable.stickers3;
		case 22:
			return R.drawable.texture_big;
		case 23:
			return R.drawable.pack_effects6;
		case 24:
			return R.drawable.pack_effects7;
		case 25:
			return R.drawable.stickers4;
		case 26:
			return R.drawable.texture_pac5;
		case 27:
			return R.drawable.flowers;
		case 28:
			return R.drawable.fonts2;
		case 29:
			return R.drawable.artflowers;
		case 30:
			return R.drawable.fonts3;
		case 31:
			return R.drawable.fonts4;
		case 32:
			return R.drawable.art_christmas;
		case 33:
			return R.drawable.art_holidays;
		case 34:
			return R.drawable.art_romantic;
		case 35:
			return R.drawable.fonts5;
		case 36:
			return R.drawable.frames_wood;
		case 37:
			return R.drawable.blend_photo;
		case 38:
			return R.drawable.pack_effects8;
		case 39:
			return R.drawable.frames_v_2015;
		case 40:
			return R.drawable.stickers5;
		case 41:
			return R.drawable.blend_photo_2;
		case 42:
			return R.drawable.frames_travel;
		default:
			return R.drawable.ps_pro;
		}
	}
	
	// Returns the category key of the pack, or an empty string for packs without a category
	public static String getCategoryTag(int packId) {
		String tag;
		// The groups are the same as in getLoadedMessage and as the id arrays, so an id gets a
		// non-empty tag exactly when one of frameIds, effectIds, stickerIds, textureIds or fontIds
		// contains it.
		switch (packId) {
		case 3:
		case 6:
		case 8:
		case 9:
		case 17:
		case 32:
		case 33:
		case 34:
		case 36:
		case 39:
		case 42:
			tag = Constants.CATEGORY_FRAMES;
			break;
		case 7:
		case 10:
		case 13:
		case 18:
		case 19:
		case 23:
		case 24:
		case 38:
			tag = Constants.CATEGORY_EFFECTS;
			break;
		case 12:
		case 14:
		case 21:
		case 25:
		case 40:
			tag = Constants.CATEGORY_STICKERS;
			break;
		case 15:
		case 20:
		case 22:
		case 26:
		case 27:
		case 29:
		case 37:
		case 41:
			tag = Constants.CATEGORY_TEXTURES;
			break;
		case 16:
		case 28:
		case 30:
		case 31:
		case 35:
			tag = Constants.CATEGORY_FONTS;
			break;
		default:
			tag = "";
			break;
		}
		return tag;
	}
	
	/**
	 * Goes through the shared instance, so the first call may trigger the constructor's storage
	 * pass. It returns true only if all five sticker packs are installed and stops at the first
	 * one that is not.
	 */
	public final static boolean areAllStickersReady() {			
		boolean ready = true;
		
		int count = stickerIds.length;
		
		for(int i=0; i<count; i++) {			
			if(!PackManager.getInstance().getPack(stickerIds[i]).isInstalled()) {
				ready = false;
				break;
			}			
		}
		
		return ready;
	}
	
	/**
	 * Counts every installed sticker pack instead of stopping early, and returns true only when
	 * the count is zero. Both this and areAllStickersReady can be false at once when some, but not
	 * all, sticker packs are installed.
	 */
	public final static boolean areNoStickersReady() {			
		int counter = 0;		
		int count = stickerIds.length;
		
		for(int i=0; i<count; i++){			
			if(PackManager.getInstance().getPack(stickerIds[i]).isInstalled()){
				++counter;
			}			
		}
		
		return (counter == 0);		
	}
		
	/**
	 * Uses the memory class reported by ActivityManager, in megabytes. When PSApplication reports
	 * large-heap support, the large memory class is used instead. For example, a device with a
	 * memory class of 64 and a large class of 256 counts as large only when large heap is
	 * supported.
	 */
	public static boolean isLargeMemoryDevice() {
		final ActivityManager activityManager = (ActivityManager) PSApplication.getInstance()
				.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);

        if (PSApplication.isLargeHeapSupported()) {
            return activityManager.getLargeMemoryClass() >= 96;
        } else {
            return activityManager.getMemoryClass() >= 96;
        }
	}
		
	/**
	 * Same as savePackInfo, offered under a second name.
	 */
	public static void savePack(AddOnPack pack) {
		savePackInfo(pack);
	}

	// Brings stored packs whose resources were renamed up to date
	private static AddOnPack getFixedPack(int id) {
		AddOnPack pack = PackStorage.getInstance().loadPack(id);		
		if (pack.getId() == 12) {
			pack.setPath("stickers1_1");
			pack.setSize(3821824);
			pack.setName("stickers1_1");
		} else if (pack.getId() == 14) {
			pack.setPath("stickers2_1");
			pack.setSize(3483459);
			pack.setName("stickers2_1");			
		} else if (pack.getId() == 16) {
			pack.setPath("fonts1_1");
			pack.setName("fonts1_1");
			pack.setSize(6146428);			
		} else if (pack.getId() == 3) {
			pack.setPath("aframes1_1");
			pack.setName("aframes1_1");
			pack.setSize(4204339);
		}  else if (pack.getId() == 6) {
			pack.setPath("aframes2_1");
			pack.setName("aframes2_1");
			pack.setSize(12612753);
		} 
				
		return pack;
	}

}

/*
 * Backs a horizontal list of miniatures for the editor screens, choosing for each host activity
 * and mode which loader draws each item. The constructor changes the caller's item vector in
 * place: it prepends download placeholders for uninstalled packs (at most four) or a fixed leading
 * item, then records each id's position. setItems, refreshAddOns and removeAddOn keep those
 * placeholders in the leading slots and rebuild the id-to-position map after each change. getView
 * fills the view maps that selectItem and getAddOnView read, and setItems, refreshAddOns and
 * removeAddOn read positions 0 to 3 directly, so the list must hold at least four items.
 */
package com.ixlevia.photostudio.visual.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ixlevia.cloningstamp.visual.CloningStampActivity;
import com.ixlevia.photostudio.algorithm.FilterMiniatureLoader;
import com.ixlevia.photostudio.algorithm.MiniatureLoader;
import com.ixlevia.photostudio.algorithm.MiniatureLoader2;
import com.ixlevia.photostudio.collage.CollageActivity;
import com.ixlevia.photostudio.collage.layout.CollageMiniatureRenderer;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.ActionSetV3;
import com.ixlevia.photostudio.data.AddOnPack;
import com.ixlevia.photostudio.data.AdapterItem;
import com.ixlevia.photostudio.data.CollageTemplate;
import com.ixlevia.photostudio.data.Effect;
import com.ixlevia.photostudio.data.Frame;
import com.ixlevia.photostudio.utils.BackgroundManager;
import com.ixlevia.photostudio.utils.EffectMiniatureLoader;
import com.ixlevia.photostudio.utils.PackManager;
import com.ixlevia.photostudio.visual.ActionSetsActivity;
import com.ixlevia.photostudio.visual.EditorBaseFiltersActivity;
import com.ixlevia.photostudio.visual.EditorEffectsActivity;
import com.ixlevia.photostudio.visual.EditorFramesActivity;
import com.ixlevia.photostudio.visual.EditorShapesActivity;
import com.ixlevia.photostudio.visual.EditorSketchActivity;
import com.ixlevia.photostudio.visual.TextEditorActivity;
import com.ixlevia.photostudio.visual.components.CustomAddOnElementView;
import com.ixlevia.photostudio.visual.components.CustomElementView;
import com.ixlevia.photostudiofd.R;
import com.ixlevia.picframes.utils.FrameManager2;
import com.ixlevia.picframes.utils.PicframesThumbnailLoader;
import com.ixlevia.picframes.data.Texture;
import com.ixlevia.picframes.visual.PicframesEditorActivity;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

public final class AddOnAdapter extends BaseAdapter {


    /**
     * Item id to the ImageView last bound for it in getView; selectItem uses it to move the
     * highlight without a rebind.
     */
    private Hashtable<Integer, ImageView> viewsById;
    /**
     * Keyed by pack id, not item id, because every download placeholder shares
     * R.id.download_addon; filled in getView and emptied per pack in removeAddOn.
     */
    private Hashtable<Integer, CustomAddOnElementView> addOnViewsById;
    /**
     * Item id to list position; because all placeholders share one id, only the last placeholder's
     * position survives under that key.
     */
    private Hashtable<Integer, Integer> positionsById;
    /**
     * Read once from resources; itemHeight and itemWidth both start from it and size the cropped
     * photo thumbnail.
     */
    private int miniatureSize;
    private Vector<AdapterItem> items;
    private Context context;
    private int selectedId;
    private int itemHeight;
    private int itemWidth;
    /**
     * Plain static ints compared with ==; the constructor and the add-on methods branch on them
     * together with the host activity's class.
     */
    public static int MODE_DEFAULT = 0;
    public static int MODE_COLLAGE = 1;
    public static int MODE_TEXTURE = 2;
    public static int MODE_PICFRAMES = 3;
    public static int MODE_CLONING_STAMP = 4;
    public static int MODE_SHAPE = 5;
    private int mode = MODE_DEFAULT;
    /**
     * Cropped thumbnail of the current photo, built on the first filter or sketch bind and reused
     * for every later item.
     */
    private Bitmap cachedBackground;
    /**
     * Only stored and returned here; nothing in this adapter reads it.
     */
    private int itemOffset;
    public int getItemOffset() {
		return itemOffset;
	}

	public void setItemOffset(int itemOffset) {
		this.itemOffset = itemOffset;
	}

    /**
     * Uses MODE_DEFAULT, so no collage, texture or picframes handling applies.
     */
    public AddOnAdapter(Context context, Vector items) {
        this(context, items, MODE_DEFAULT);
    }

    /**
     * The raw Vector becomes this.items without a copy, so the inserts below also change the
     * caller's vector; the unchecked warning comes from that raw type.
     */
    @SuppressWarnings("unchecked")
    public AddOnAdapter(Context context, Vector items, int mode) {
        this.items = items;
        this.context = context;
        this.mode = mode;

        viewsById = new Hashtable<Integer, ImageView>();
        positionsById = new Hashtable<Integer, Integer>();
        addOnViewsById = new Hashtable<Integer, CustomAddOnElementView>();
        final PSApplication application = PSApplication.getInstance();
        miniatureSize = application.getResources().getDimensionPixelSize(R.dimen.miniature_size);
        itemHeight = miniatureSize;
        itemWidth = miniatureSize;
        
        // Frames screen: walks frameIds from the end and inserts each uninstalled pack at index 0,
        // so with six missing packs at indices 0 to 5 it takes 5, 4, 3, 2 and they end up shown in
        // the order 2, 3, 4, 5.
        if (context instanceof EditorFramesActivity && PackManager.getInstance().hasMissingPack(PackManager.frameIds)) {
        	int counter = 0;
        	for (int i = PackManager.frameIds.length - 1; i >= 0; i--) {
                AddOnPack pack = PackManager.getInstance().getPack(PackManager.frameIds[i]);
                if (pack.isInstalled()) {
                	continue;
				}
                // Placeholders differ only in their pack id; the shared item id is what getView
                // checks to show the download view.
                items.insertElementAt(new Frame(R.id.download_addon, "", pack.getId(), "", null, null), 0);
                counter++;
                // Caps the placeholders at four, the number that the later methods scan for at the
                // head of the list.
                if (counter >= 4) {
                	break;
				}
            }
        	Frame.setCategory("900");
        } else if (context instanceof EditorEffectsActivity && PackManager.getInstance().hasMissingPack(PackManager.effectIds)) {
        	int counter = 0;
        	for (int i = PackManager.effectIds.length - 1; i >= 0; i--) {
                AddOnPack pack = PackManager.getInstance().getPack(PackManager.effectIds[i]);
                if (pack.isInstalled()) {
                	continue;
				}
                items.insertElementAt(new Effect(R.id.download_addon, pack.getData(), "", pack.getId()), 0);
                counter++;
                if (counter >= 4) {
                	break;
				}
            }
        } else if ((context instanceof PicframesEditorActivity || context instanceof TextEditorActivity) 
        		&& PackManager.getInstance().hasMissingPack(PackManager.textureSubsetIds)) {
        	// && binds tighter than ||, so MODE_CLONING_STAMP skips the placeholders in any host,
        	// while MODE_PICFRAMES skips them only in PicframesEditorActivity.
        	if (context instanceof PicframesEditorActivity && mode == MODE_PICFRAMES 
        			|| mode == MODE_CLONING_STAMP) {
        		// no download items in these modes
			} else {
				int counter = 0;
	        	for (int i = PackManager.textureSubsetIds.length - 1; i >= 0; i--) {
	                AddOnPack pack = PackManager.getInstance().getPack(PackManager.textureSubsetIds[i]);
	                if (pack.isInstalled()) {
	                	continue;
					}
	                items.insertElementAt(new Texture(R.id.download_addon, "", pack.getId()), 0);
	                counter++;
	                if (counter >= 4) {
	                	break;
					}
	            }
			}
        } else if (context instanceof CollageActivity || context instanceof EditorShapesActivity || context instanceof CloningStampActivity) {
            // Collage mode gets a single leading CollageTemplate with a fixed id and no download
            // placeholders.
            if (mode == MODE_COLLAGE && context instanceof CollageActivity) {
                items.insertElementAt(new CollageTemplate(2131361886), 0);
            } else if (mode == MODE_TEXTURE) {
                if (PackManager.getInstance().hasMissingPack(PackManager.backgroundIds)) {
                    int counter = 0;
                    for (int i = PackManager.backgroundIds.length - 1; i >= 0; i--) {
                        AddOnPack pack = PackManager.getInstance().getPack(PackManager.backgroundIds[i]);
                        if (pack.isInstalled()) {
                            continue;
                        }
                        items.insertElementAt(new Texture(R.id.download_addon, "", pack.getId()), 0);
                        counter++;
                        if (counter >= 4) {
                            break;
                        }
                    }
                }
                // Inserted after the placeholder loop, so this fixed-id Texture lands at index 0
                // ahead of them; getView draws it with the browse icon.
                items.insertElementAt(new Texture(2131361885, 0), 0);
            } else if (mode != MODE_CLONING_STAMP && mode != MODE_PICFRAMES && mode != MODE_COLLAGE
            		&& mode != MODE_SHAPE && PackManager.getInstance().hasMissingPack(PackManager.textureSubsetIds)) {          
                // Reached only for modes outside the five listed here, such as MODE_DEFAULT, and
                // uses the texture subset packs.
                int counter = 0;
                for (int i = PackManager.textureSubsetIds.length - 1; i >= 0; i--) {
                    AddOnPack pack = PackManager.getInstance().getPack(PackManager.textureSubsetIds[i]);
                    if (pack.isInstalled()) {
                        continue;
                    }
                    items.insertElementAt(new Texture(R.id.download_addon, "", pack.getId()), 0);
                    counter++;
                    if (counter >= 4) {
                        break;
                    }
                }
            }
            
        }

        // Runs after all inserts so the positions include the prepended items; duplicate ids
        // overwrite earlier entries.
        for (int i = 0; i < this.items.size(); i++) {
            positionsById.put(this.items.elementAt(i).getId(), i);
        }
    }

    /**
     * Removes the old highlight only if that item's view was bound; the frames screen uses a
     * selector drawable, the others a flat selection colour.
     */
    public void selectItem(int itemId) {
        if (viewsById.containsKey(selectedId)) {
            viewsById.get(selectedId).setBackgroundColor(Color.TRANSPARENT);
        }

        if (viewsById.containsKey(itemId)) {
            if (context instanceof EditorFramesActivity) {
                viewsById.get(itemId).setBackgroundResource(R.drawable.frames_selector);
            } else {
            	final PSApplication application = PSApplication.getInstance();
                viewsById.get(itemId).setBackgroundColor(application.getResources().getColor(R.color.selection_color));
            }
        }

        // Stored even when no view exists yet, so getView applies the highlight when the item is
        // bound later.
        selectedId = itemId;
    }

    /**
     * Keeps the download placeholders found in positions 0 to 3, drops every other item, then
     * rebuilds as: fixed browse Texture (texture mode only), placeholders, new items.
     */
    @SuppressWarnings("unchecked")
    public void setItems(Vector items) {
        ArrayList<AdapterItem> itemsAddOns = new ArrayList<AdapterItem>(4);

        // In texture mode index 0 is the browse Texture, so only three of the placeholder slots
        // are examined.
        for (int i = 0; i < 4; i++) {
            AdapterItem item = this.items.elementAt(i);
            if (item.getId() == R.id.download_addon) {
                itemsAddOns.add(item);
            }
        }

        this.items.removeAllElements();
        if (mode == MODE_TEXTURE) {
            this.items.insertElementAt(new Texture(2131361885, 0), 0);
        }
        this.items.addAll(itemsAddOns);
        // The new items follow the kept placeholders; the raw argument is cast to the element type
        // without checks.
        this.items.addAll((Vector<AdapterItem>) items);

        // Cleared first because ids from the removed items must not keep stale positions.
        positionsById.clear();
        for (int i = 0; i < this.items.size(); i++) {
            positionsById.put(this.items.elementAt(i).getId(), i);
        }

        notifyDataSetChanged();
    }

    public int getMode() {
        return mode;
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int itemPos) {
        return items.elementAt(itemPos);
    }

    public long getItemId(int itemPos) {
        return items.elementAt(itemPos).getId();
    }

    /**
     * Unknown ids map to 0; for R.id.download_addon it returns the last placeholder's position.
     */
    public int getPositionById(int itemId) {
        return positionsById.get(itemId) == null ? 0 : positionsById.get(itemId);
    }

    /**
     * Position of the selected item (0 when it is not in the list).
     */
    public int getSelectedPosition() {
        return getPositionById(selectedId);
    }

    /**
     * Tops the head of the list back up to four download placeholders, using the pack list that
     * matches the host activity and mode.
     */
    public void refreshAddOns() {
        ArrayList<Integer> addOnIdsList = new ArrayList<Integer>(4);

        // ищем все add-on'ы
        for (int i = 0; i < 4; i++) {
            AdapterItem addOnItem = items.elementAt(i);
            if (addOnItem.getId() == R.id.download_addon) {
                addOnIdsList.add(addOnItem.getPackId());
            }
        }

        // With four placeholders already present nothing is inserted, but the list is still
        // redrawn.
        if (addOnIdsList.size() != 4) {
        	int[] packIds = null;
        	AddOnType addOnType = null;
        	if (context instanceof EditorEffectsActivity) {
        		packIds = PackManager.effectIds;
        		addOnType = AddOnType.EFFECTS;
        	} else if (context instanceof EditorFramesActivity) {
        		packIds = PackManager.frameIds;
        		addOnType = AddOnType.FRAMES;
			} else if (context instanceof CollageActivity || context instanceof EditorShapesActivity || context instanceof CloningStampActivity) {
                // These modes never show download placeholders, matching the constructor.
                if (mode == MODE_CLONING_STAMP || mode == MODE_PICFRAMES || mode == MODE_COLLAGE
                        || mode == MODE_SHAPE) {
                    return;
                } else if (mode == MODE_TEXTURE) {
                    packIds = PackManager.backgroundIds;
			    	addOnType = AddOnType.TEXTURES;
                } else {
                    packIds = PackManager.textureSubsetIds;
                    addOnType = AddOnType.TEXTURES;
                }
            } else if (context instanceof PicframesEditorActivity || context instanceof TextEditorActivity) {
            	packIds = PackManager.textureSubsetIds;
            	addOnType = AddOnType.TEXTURES;
            	// Same precedence as in the constructor: cloning stamp mode returns for either
            	// host.
            	if (context instanceof PicframesEditorActivity && mode == MODE_PICFRAMES
                		|| mode == MODE_CLONING_STAMP) {
                    return;
				}
			} else {
				return;
			}
        	
        	// New placeholders go right after the existing ones; starting with two and packs 9 and
        	// 8 missing, 9 goes to index 2 and 8 to index 3, in descending pack order.
        	int counter = addOnIdsList.size();
        	for (int i = packIds.length - 1; i >= 0; i--) {
        		// Packs already shown are skipped, and installed packs are skipped inside, so no
        		// pack appears twice.
        		if (!addOnIdsList.contains(packIds[i])) {
            		AddOnPack pack = PackManager.getInstance().getPack(packIds[i]);
                    if (pack.isInstalled()) {
                    	continue;
					}
                    switch (addOnType) {
					case EFFECTS:
						 items.insertElementAt(new Effect(R.id.download_addon, 
				        		 pack.getData(), "", pack.getId()), counter);
						break;
					case FRAMES:
						items.insertElementAt(new Frame(R.id.download_addon, 
			        		 "", pack.getId(), "", null, null), counter);
						break;
					case TEXTURES:
						items.insertElementAt(new Texture(R.id.download_addon, 
			        		 "", pack.getId()), counter);
						break;
					}
                    counter++;
                    if (counter >= 4) {
                    	break;
					}
            	}
            }

            // Inserts shifted later items, so every id is written again with its new position.
            for (int i = 0; i < this.items.size(); i++) {
                positionsById.put(this.items.elementAt(i).getId(), i);
            }
            notifyDataSetChanged();
        } else {
            notifyDataSetChanged();
        }
    }

    /**
     * Returns null until getView has bound a placeholder for this pack id, and after removeAddOn
     * drops it.
     */
    public CustomAddOnElementView getAddOnView(int addOnId) {
        return addOnViewsById.get(addOnId);
    }

    /**
     * Replaces the placeholder for one pack id with at most one placeholder for another missing
     * pack; does nothing if the pack is not among positions 0 to 3 or the host and mode show no
     * placeholders.
     */
    public void removeAddOn(int addOnId) {
    	
        // Stops after the first matching placeholder because the list changes inside the loop.
        for (int pos = 0; pos < 4; pos++) {
            AdapterItem addOnItem = items.elementAt(pos);
            if (addOnItem.getId() == R.id.download_addon && addOnItem.getPackId() == addOnId) {
				int[] packIds = null;
				AddOnType addOnType = null;
		    	if (context instanceof EditorEffectsActivity) {
		    		packIds = PackManager.effectIds;
		    		addOnType = AddOnType.EFFECTS;
		    	} else if (context instanceof EditorFramesActivity) {
		    		packIds = PackManager.frameIds;
		    		addOnType = AddOnType.FRAMES;
		    	} else if (context instanceof CollageActivity || context instanceof EditorShapesActivity || context instanceof CloningStampActivity) {
                    if (mode == MODE_CLONING_STAMP || mode == MODE_PICFRAMES || mode == MODE_COLLAGE
                            || mode == MODE_SHAPE) {
                        return;
                    } else if (mode == MODE_TEXTURE) {
                        packIds = PackManager.backgroundIds;
			        	addOnType = AddOnType.TEXTURES;
                    } else {
                        packIds = PackManager.textureSubsetIds;
                        addOnType = AddOnType.TEXTURES;
                    }
                } else if (context instanceof PicframesEditorActivity || context instanceof TextEditorActivity) {
		        	packIds = PackManager.textureSubsetIds;
		        	addOnType = AddOnType.TEXTURES;
		        	if (context instanceof PicframesEditorActivity && mode == MODE_PICFRAMES
		            		|| mode == MODE_CLONING_STAMP) {
                        return;
					}
				} else {
					return;
				}
		    		 
		        // Collected before the removal, so the removed pack's id is still listed and the
		        // loop below cannot put it back.
		        ArrayList<Integer> addOnIdsList = new ArrayList<Integer>(4);
		        for (int i = 0; i < 4; i++) {
		            AdapterItem addOnItem1 = items.elementAt(i);
		            if (addOnItem1.getId() == R.id.download_addon) {
		                addOnIdsList.add(addOnItem1.getPackId());              
		            }
		        }
		        // the texture browse item stays first
		        int counter = (items.elementAt(0).getId() == 2131361885 ? 1 : 0);
		        // After the removal, at most one replacement placeholder is inserted, because the
		        // loop breaks after its first insert.
		        items.remove(pos);
		        // Drops the view so getAddOnView no longer returns a view for the removed pack.
		        addOnViewsById.remove(addOnId);
		        
		        // Scans from the last pack id down and takes the first uninstalled pack that is
		        // not already shown.
		        for (int i = packIds.length - 1; i >= 0; i--) {
	        		if (!addOnIdsList.contains(packIds[i])) {
	            		AddOnPack pack = PackManager.getInstance().getPack(packIds[i]);
	                    if (pack.isInstalled()) {
	                    	continue;
						}
	                    switch (addOnType) {
						case EFFECTS:
							items.insertElementAt(new Effect(R.id.download_addon, 
					        		 pack.getData(), "", pack.getId()), counter);
							break;
						case FRAMES:
							items.insertElementAt(new Frame(R.id.download_addon, 
				        		 "", pack.getId(), "", null, null), counter);
							break;
						case TEXTURES:
							items.insertElementAt(new Texture(R.id.download_addon, 
				        		 "", pack.getId()), counter);
							break;
						}
	                    break;
	            	}
	            }
		        
                // The removal and the insert shift later items, so the id map is rebuilt.
                positionsById.clear();
                for (int i = 0; i < this.items.size(); i++) {
                    positionsById.put(this.items.elementAt(i).getId(), i);
                }
                notifyDataSetChanged();
                break;
            }
        }
    }

    // find the position of item with such id
    public int findInsertPosition(int itemId) {
        // Binary search that expects the items sorted by ascending id; for ids 3, 5, 8 and itemId
        // 6 it narrows to start 1, end 2 and returns 1, the last item below 6. An exact match
        // returns its index, an id below all returns 0, and an empty list makes elementAt(0)
        // throw.
        int posStart = 0;
        int posEnd = items.size();
        // posStart always stays below posEnd; the loop stops once the window holds a single index.
        while (posStart != posEnd - 1) {
            int pos = (posEnd + posStart) / 2;
            AdapterItem item = items.elementAt(pos);
            if (item.getId() < itemId) {
                posStart = pos;
            } else if (item.getId() > itemId) {
                posEnd = pos;
            } else {
                posStart = pos;
                posEnd = pos + 1;
            }
        }
        return posStart;
    }

    /**
     * Reuses or inflates a row, then shows either the pack download view or the miniature image,
     * and applies the selection highlight.
     */
    public View getView(int itemPos, View reusedView, ViewGroup parent) {

        ImageView customElementView;
        CustomAddOnElementView addOnView;
        View containerView;

        // Only views inflated here carry an AddOnViewHolder tag, so other recycled views are not
        // reused.
        if (reusedView != null && isViewHolderValid(reusedView)) {
            AddOnViewHolder viewHolder = (AddOnViewHolder) reusedView.getTag();

            customElementView = viewHolder.image;
            addOnView = viewHolder.addOnView;
            containerView = reusedView;
        } else {
            AddOnViewHolder viewHolder = new AddOnViewHolder();
            // Inflated without a parent, so the list container supplies the layout parameters when
            // it attaches the row.
            View newView = LayoutInflater.from(parent.getContext()).inflate(R.layout.horizontal_list_view_item, null);

            customElementView = (ImageView) newView.findViewById(R.id.custom_element_image);
            viewHolder.image = customElementView;

            addOnView = (CustomAddOnElementView) newView.findViewById(R.id.custom_addon_element);
            viewHolder.addOnView = addOnView;

            containerView = newView;
            newView.setTag(viewHolder);
        }

        int itemId = (int) getItemId(itemPos);
        // The container takes the item id so other code can tell which item a row shows.
        containerView.setId(itemId);

        // Placeholder rows hide the image and bind the pack id to the add-on view instead.
        if (itemId == R.id.download_addon) {
            int effectId = items.elementAt(itemPos).getPackId();
            customElementView.setVisibility(View.GONE);
            addOnView.bindPack(effectId);
            addOnView.setVisibility(View.VISIBLE);
            addOnView.setId(itemId);

            // Keyed by pack id so the add-on view for a given pack can be looked up later.
            addOnViewsById.put(effectId, addOnView);
        } else {
            addOnView.setVisibility(View.GONE);
            customElementView.setVisibility(View.VISIBLE);
            // Reset first because a recycled view still shows the previous item's image until the
            // loader sets a new one.
            customElementView.setImageResource(R.drawable.filter_empty);
            customElementView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            customElementView.setId(itemId);

            // Each host activity draws miniatures through its own loader; the argument to setType
            // is passed through as given.
            if (context instanceof EditorFramesActivity) {
                ((CustomElementView) customElementView).setType(2);
                if (itemId == R.id.more_frames) {
                    customElementView.setImageResource(R.drawable.i_add_ons_normal);
                } else {
                    BackgroundManager.getInstance().loadMiniature(customElementView);
                }
            } else if (context instanceof EditorEffectsActivity) {
                ((CustomElementView) customElementView).setType(1);
                if (itemId == R.id.more_frames) {
                    customElementView.setImageResource(R.drawable.i_add_ons_normal);
                } else {
                    EffectMiniatureLoader.getInstance().requestMiniature(customElementView);
                }
            } else if (context instanceof EditorBaseFiltersActivity || context instanceof EditorSketchActivity) {
                // Builds the square background once: the photo is scaled so its shorter side fills
                // the item and the centre is cropped.
                if (cachedBackground == null) {
                    Bitmap thumb = PSApplication.getState().getBitmap();

                    int top = 0;
                    int left = 0;
                    int scaledWidth;
                    int scaledHeight;

                    // определение масштаба
                    if (thumb.getHeight() > thumb.getWidth()) {
                        // Portrait example: 500x1000 with 100x100 items gives k = 2, scaledHeight
                        // 200, scaledWidth 100 and top 50.
                        float k = (thumb.getHeight() + 0.0f) / thumb.getWidth();

                        // высота и ширина итоговой иконки
                        // вычисляется из известной высоты и пропорции исходного изображения
                        scaledHeight = (int) (itemHeight * k);
                        scaledWidth = itemWidth;

                        // вычисление отступа сверху, изображение будет вертикально отцентровано
                        top = scaledHeight / 2 - itemHeight / 2;
                    } else {
                        // Landscape example: 1000x500 with 100x100 items gives k = 2, scaledWidth
                        // 200, scaledHeight 100 and left 50.
                        float k = (thumb.getWidth() + 0.0f) / thumb.getHeight();

                        // высота и ширина итоговой иконки
                        // вычисляется из известной ширины и пропорции исходного изображения
                        scaledHeight = itemHeight;
                        scaledWidth = (int) (itemWidth * k);

                        // вычисление отступа слева, изображение будет горизонтально отцентровано
                        left = scaledWidth / 2 - itemWidth / 2;
                    }

                    int thumbWidth = thumb.getWidth();
                    int thumbHeight = thumb.getHeight();

                    Matrix matrix = new Matrix();
                    // Scales the thumbnail to the computed size before cropping.
                    matrix.postScale((float) scaledWidth / thumbWidth, (float) scaledHeight / thumbHeight);

                    Paint paint = new Paint();
                    paint.setAntiAlias(true);

                    Bitmap scaledThumb = Bitmap.createBitmap(thumb, 0, 0, thumbWidth, thumbHeight, matrix, true);
                    Bitmap cropedBitmap = Bitmap.createBitmap(itemWidth, itemHeight, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(cropedBitmap);

                    // Negative offsets shift the scaled image so its centre falls inside the
                    // item-sized bitmap.
                    canvas.drawBitmap(scaledThumb, -left, -top, paint);

                    // Only the cropped bitmap is kept, so the scaled intermediate is released once
                    // drawn.
                    scaledThumb.recycle();

                    cachedBackground = cropedBitmap;
                }

                ((CustomElementView) customElementView).setType(5);
                FilterMiniatureLoader.getInstance().showMiniature(cachedBackground, customElementView);
            } else if (context instanceof PicframesEditorActivity ||
            		   context instanceof CollageActivity || context instanceof TextEditorActivity ||
            		   context instanceof EditorShapesActivity || context instanceof CloningStampActivity) {
            	// Checked in order: collage, shape and cloning stamp modes win even for the
            	// more_textures id.
            	if (mode == MODE_COLLAGE) {
                    ((CustomElementView) customElementView).setType(6);
                    MiniatureLoader.getInstance().loadMiniature(itemId, customElementView);
				} else if (mode == MODE_SHAPE) {
				    CollageMiniatureRenderer.getInstance().setMiniature(itemId, customElementView);
				} else if (mode == MODE_CLONING_STAMP) {
					MiniatureLoader2.getInstance().loadMiniature(itemId, customElementView);
				} else if (itemId == R.id.more_textures) {
                    customElementView.setImageResource(R.drawable.i_add_ons_normal);
                } else if (mode == MODE_PICFRAMES) {
                    PicframesThumbnailLoader.getInstance().loadMiniature(itemId, customElementView);
                } else if (mode == MODE_TEXTURE) {
                    // The fixed-id leading Texture inserted in texture mode shows the browse icon
                    // instead of a miniature.
                    if (itemId == 2131361885) {
                        customElementView.setImageResource(R.drawable.i_top_browse2_normal);
                    } else {
                        ((CustomElementView) customElementView).setType(3);
                        FrameManager2.getInstance().loadMiniature(itemId, customElementView);
                    }
                } else {
                    ((CustomElementView) customElementView).setType(3);
                    FrameManager2.getInstance().loadMiniature(itemId, customElementView);
				}
			} else if (context instanceof ActionSetsActivity) {
				// Action sets draw their stored preview; the view id is set from the ActionSetV3
				// itself.
				customElementView.setImageBitmap(((ActionSetV3) items.get(itemPos)).getPreview());
                customElementView.setId(((ActionSetV3) items.get(itemPos)).getId());
			}

            // The transparent branch is needed because a recycled view may still carry another
            // item's highlight.
            if (itemId == selectedId) {
                if (context instanceof EditorFramesActivity) {
                    customElementView.setBackgroundResource(R.drawable.frames_selector);
                } else {
                	final PSApplication application = PSApplication.getInstance();
                    customElementView.setBackgroundColor(application.getResources().getColor(R.color.selection_color));
                }
            } else {
                customElementView.setBackgroundColor(Color.TRANSPARENT);
            }

            // This map keeps the view that shows each id, and selectItem uses it to move the
            // highlight without a rebind. A view still shown for the id is kept, so a bind made
            // only to measure (a grid binds position 0 again off screen) does not replace it.
            ImageView shownView = viewsById.get(itemId);
            // Replaces the entry when no view is stored, the stored one is off screen, or it now
            // shows another id.
            if (shownView == null || !shownView.isShown() || shownView.getId() != itemId) {
                viewsById.put(itemId, customElementView);
            }
        }

        return containerView;
    }

    /**
     * Validate view holder
     * @param view the view to inspect
     * @return true if view holder has correct type
     */
    private boolean isViewHolderValid(View view) {
        // True only for views whose tag was set to an AddOnViewHolder by getView.
        return view != null && view.getTag() != null && view.getTag() instanceof AddOnViewHolder;
    }

}

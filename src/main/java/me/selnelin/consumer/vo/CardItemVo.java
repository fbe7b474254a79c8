package me.selnelin.consumer.vo;

import android.graphics.drawable.Drawable;

import java.util.Map;

/**
 * One card of a card list: its title, its card type and the icons it shows.
 */
public class CardItemVo {
    private String title;
    private int type;
    private Map<String, Drawable> imgMap;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Map<String, Drawable> getImgMap() {
        return imgMap;
    }

    public void setImgMap(Map<String, Drawable> imgMap) {
        this.imgMap = imgMap;
    }
}

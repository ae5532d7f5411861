/*
 * Holds one ad's schedule and zip download data, read from a JSON string and written back with the
 * same keys and DATE_FORMAT, so getJson output can be fed to the JSON constructor. As a
 * Downloadable, its URL is built from zipUrl and its local file path lives in path. Iterating it
 * yields just this advertisement once, so one ad can go wherever an Iterable of Downloadable is
 * expected.
 */
package br.com.draroren.pics4date.model;

import com.draroren.corelibrary.util.DateUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Advertisement implements Downloadable, Iterable<Downloadable> {

    /**
     * Pattern used both to parse the date keys in the constructor and to format them in getJson.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private String id;
    private Date startDate;
    private Date endDate;
    private int frequency;
    private String zipUrl;
    private Date lastShowDate;
    private String path;

    public Advertisement(){

    }

    /**
     * If the text does not parse as JSON, the exception is only printed and every field keeps its
     * default of null or 0.
     */
    public Advertisement(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            // Passing null as the fallback keeps id null when the key is absent, rather than an
            // empty string.
            this.id = jsonObject.optString("id_ad", null);
            // Without a fallback, optString hands an empty string to the converter when the key is
            // absent.
            this.startDate = DateUtil.convertStringToDate(jsonObject.optString("start_date"), DATE_FORMAT);
            this.endDate = DateUtil.convertStringToDate(jsonObject.optString("end_date"), DATE_FORMAT);
            // An absent or non-numeric frequency reads as 0.
            this.frequency = jsonObject.optInt("frequency");
            this.zipUrl = jsonObject.optString("zip-url-dowload", null);
            this.lastShowDate = DateUtil.convertStringToDate(jsonObject.optString("last_show_ads_date"), DATE_FORMAT);
            this.path = jsonObject.optString("zip_path", null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Date getLastShowDate() {
        return lastShowDate;
    }

    public void setLastShowDate(Date lastShowDate) {
        this.lastShowDate = lastShowDate;
    }

    public int getFrequency() {
        return frequency;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    /**
     * Stores the address as text; getUrl turns it into a URL on each call.
     */
    public void setUrl(String zipUrl) {
        this.zipUrl = zipUrl;
    }

    /**
     * Retorna uma String em formato JSON representando esta instancia
     *
     * @return String em JSON
     */
    public String getJson() {
        // putOpt leaves out null values, so a null id, zip address or path gives no key at all,
        // and null dates are skipped by the checks below; frequency is always written, even when
        // 0.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("id_ad", this.id);
            if (startDate != null) {
                jsonObject.put("start_date", DateUtil.convertDateToString(this.startDate, DATE_FORMAT));
            }
            if (endDate != null) {
                jsonObject.put("end_date", DateUtil.convertDateToString(this.endDate, DATE_FORMAT));
            }
            jsonObject.putOpt("frequency", this.frequency);
            jsonObject.putOpt("zip-url-dowload", this.zipUrl);
            if (lastShowDate != null) {
                jsonObject.put("last_show_ads_date", DateUtil.convertDateToString(this.lastShowDate, DATE_FORMAT));
            }
            jsonObject.putOpt("zip_path", this.path);
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only when building the JSON threw.
        return null;
    }

    @Override
    public URL getUrl() {
        try {
            // A malformed address is printed and gives null instead of a URL.
            return new URL(zipUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String getLocalFilePath() {
        return path;
    }

    @Override
    public void setLocalFilePath(String file) {
        this.path = file;
    }

    @Override
    public Iterator<Downloadable> iterator() {
        return new AdsIterator();
    }

    /**
     * Starts with this advertisement as its only element and removes it on the first next, so
     * hasNext is false afterwards; a second next would fail on the empty list.
     */
    class AdsIterator implements Iterator<Downloadable> {

        private final List<Downloadable> list = new ArrayList<>(1);

        public AdsIterator() {
            list.add(Advertisement.this);
        }

        @Override
        public boolean hasNext() {
            return list.size() > 0;
        }

        @Override
        public Downloadable next() {
            return list.remove(0);
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
}

/*
 * Singleton front for PictureDAO whose calls are keyed by an owner id; init creates the DAO and
 * must run before any call, and finish drops it. Each method forwards to the DAO and, apart from
 * the buffered update, returns its boolean.
 */
package br.com.draroren.pics4date.manager;

import android.content.ContentProviderOperation;
import android.content.Context;

import br.com.draroren.pics4date.dao.PictureDAO;
import br.com.draroren.pics4date.model.Picture;

import java.util.List;

public final class PictureManager {
	
	private static PictureManager INSTANCE;
	private PictureDAO mPictureDAO;

	public final static synchronized PictureManager getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new PictureManager();
		}
		return INSTANCE;
	}
	
	public void init(Context context) {
		mPictureDAO = new PictureDAO(context);
	}

	public void finish() {
		mPictureDAO = null;
	}
	
	/**
	 * Fills the caller's list instead of returning one; the boolean is the DAO's result.
	 */
	public boolean getPictures(String owner, List<Picture> pictures) {
		return mPictureDAO.read(owner, pictures);
	}
	
	public boolean savePictures(String owner, List<Picture> pictures) {
        return mPictureDAO.create(owner, pictures);
    }

	public boolean deletePictures(String owner) {
        return mPictureDAO.delete(owner);
    }

	public boolean clear() {
        return mPictureDAO.clear();
    }

    public boolean savePicture(String owner, Picture pic) {
	    return  mPictureDAO.create(owner, pic);
    }

    public boolean updatePictures(String owner, Picture picture) {
        return mPictureDAO.update(owner, picture);
    }

    public void updatePictures(String owner, List<Picture> pictures,
                               List<ContentProviderOperation> bufferedUpdateOps) {
        mPictureDAO.update(owner, pictures, bufferedUpdateOps);
    }
}

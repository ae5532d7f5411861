/*
 * Abstract base for a profile person, either the owner or a contact. It holds an id, a name, a
 * birth date, a city, a match flag, a chat message and one picture per Picture.Type. personalInfo
 * packs the blocked, owner, interest and sex flags into bits. setSex, setInterest and setBlock
 * change only their own bits, while setPersonalInfo replaces the whole word. The copy constructor
 * duplicates the fields and copies each of the three pictures, and clear() resets everything
 * except the role.
 */
package br.com.draroren.pics4date.model;

import android.text.TextUtils;
import android.util.Log;

import com.draroren.corelibrary.util.DateUtil;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public abstract class User {

    /**
     * Equals the number of Picture.Type values and is used as the initial capacity of the picture
     * map.
     */
    public static final int MAX_NUMBER_OF_PHOTOS_PER_PROFILE = 3;

    public enum Role {OWNER, CONTACT}
    public enum Sex {
        MALE("M"), FEMALE("F");

        private final String description;

        Sex(String desc){
            this.description = desc;
        }

        @Override
        public String toString() {
            return this.description;
        }
    }

    public enum Interest {
        MEN("M"), WOMEN("F"), BOTH("B");

        private final String description;

        Interest(String desc){
            this.description = desc;
        }

        @Override
        public String toString() {
            return this.description;
        }
    }

    /**
     * Keyed by type, so each type holds at most one picture and a new picture of the same type
     * replaces the old one.
     */
    private final HashMap<Picture.Type, Picture> myPictures;

    private String id;
    private String name;
    private Date birthDate;
    private String city;
    private boolean match;
    private Role role;
    private String chatMessage;

    //Control flags. Each flag is a single bit of the masks below.
    private int personalInfo;

    //Control flags masks.
    private static final int MASK_STATUS_BLOCKED = 0x01;
    /**
     * Together these masks lay out personalInfo. For example, an owner who is male and interested
     * in women has 0x02 | 0x20 | 0x100 = 0x122.
     */
    private static final int MASK_STATUS_OWNER = 0x02;
    private static final int MASK_INTEREST_MEN = 0x10;
    private static final int MASK_INTEREST_WOMEN = 0x20;
    private static final int MASK_INTEREST_BOTH = 0x40;
    private static final int MASK_SEX_MALE = 0x100;
    private static final int MASK_SEX_FEMALE = 0x200;

    public User(Role role) {
        this.role = role;
        // A CONTACT starts with no flags set.
        this.personalInfo = (role == Role.OWNER) ? MASK_STATUS_OWNER : 0;

        //This corresponds to 3 different kinds of pictures. Ensures that hash map will not get rehashing.
        this.myPictures = new HashMap<>(User.MAX_NUMBER_OF_PHOTOS_PER_PROFILE);
    }

    public User(User original) {
        // The original's id, name and birth date must all be non-null, or this constructor throws.
        this.id = new String(original.getId());
        this.name = new String(original.getName());
        this.birthDate = new Date(original.getBirthDate().getTime());
        // An empty city is stored as null.
        this.city = (TextUtils.isEmpty(original.getCity())) ? null : new String(original.getCity());
        this.match = original.getMatch();
        this.personalInfo = original.getPersonalInfo();
        this.role = original.getRole();

        //Ensures that hash map will not get rehashing.
        this.myPictures = new HashMap<>(User.MAX_NUMBER_OF_PHOTOS_PER_PROFILE);

        // Every type must have a picture on the original, because the Picture copy constructor
        // reads it. The copies have their block flag reset to false.
        for(Picture.Type type : Picture.Type.values()){
            this.myPictures.put(type, new Picture(original.getPicture(type)));
        }
    }

    public final String getId() {
        return this.id;
    }

    public final void setId(String id) {
        this.id = id;
    }

    public final String getName() {
        return this.name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final Date getBirthDate() {
        return this.birthDate;
    }

    /**
     * Parsed by DateUtil with the pattern yyyy-MM-dd.
     */
    public final void setBirthDate(String date) {
        this.birthDate = DateUtil.convertStringToDate(date, "yyyy-MM-dd");
    }

    public final void setBirthDate(Date birthdate) {
        this.birthDate = birthdate;
    }

    public final void setBirthDate(long birthdate) {
        this.birthDate = new Date(birthdate);
    }

    public final String getCity() {
        return this.city;
    }

    public final void setCity(String city) {
        this.city = city;
    }

    public final Boolean getMatch() {
        return this.match;
    }

    /**
     * A null argument throws NullPointerException when it is unboxed into the primitive field.
     */
    public final void setMatch(Boolean match) {
        this.match = match;
    }

    public final void setChatMessage(String message) {
        this.chatMessage = message;
    }

    public final String getChatMessage() {
        return this.chatMessage;
    }

    public final Picture getPicture(Picture.Type type) {
        return this.myPictures.get(type);
    }

    /**
     * Always returns a new list of three entries in the order FACE, BUST, BODY, with null where no
     * picture of that type is stored.
     */
    public final List<Picture> getPictures() {
        List<Picture> images = new ArrayList<>();

        for(Picture.Type type : Picture.Type.values()){
            images.add(this.myPictures.get(type));
        }

        return images;
    }

    /**
     * Returns the internal map itself, so changes made through it change this user.
     */
    public final HashMap<Picture.Type, Picture> getMapPictures() {
        return this.myPictures;
    }

    /**
     * The key comes from the picture's own type, so its type must be set first.
     */
    public final void setPicture(Picture picture) {
        this.myPictures.put(picture.getType(), picture);
    }

    public final void setPictures(List<Picture> pictures){
        for(Picture picture : pictures){
            setPicture(picture);
        }
    }

    public final int getPersonalInfo() {
        return this.personalInfo;
    }

    public final void setPersonalInfo(int personalInfo) {
        this.personalInfo = personalInfo;
    }

    /**
     * Both sex bits are cleared before one is set, so at most one stays on. A null sex throws at
     * the switch after the bits are already cleared.
     */
    public final void setSex(Sex sex) {
        this.personalInfo = this.personalInfo & ~(MASK_SEX_MALE | MASK_SEX_FEMALE);

        switch(sex) {
            case MALE:
                this.personalInfo |= MASK_SEX_MALE;
                break;

            case FEMALE:
                this.personalInfo |= MASK_SEX_FEMALE;
                break;

                default:
                    break;
        }
    }

    /**
     * The male bit is checked first, so a value with both bits set, possible through
     * setPersonalInfo, reads as MALE. With neither bit set the result is null.
     */
    public final Sex getSex() {
        return ((this.personalInfo & MASK_SEX_MALE) == MASK_SEX_MALE) ? Sex.MALE :
                ((this.personalInfo & MASK_SEX_FEMALE) == MASK_SEX_FEMALE) ? Sex.FEMALE : null;
    }

    /**
     * The three interest bits are cleared first. A null interest leaves them all clear, so
     * getInterest then returns null.
     */
    public final void setInterest(Interest interest) {
        this.personalInfo = this.personalInfo & ~(MASK_INTEREST_BOTH | MASK_INTEREST_MEN |
                MASK_INTEREST_WOMEN);

        if(interest != null) {
            switch (interest) {
                case MEN:
                    this.personalInfo |= MASK_INTEREST_MEN;
                    break;

                case WOMEN:
                    this.personalInfo |= MASK_INTEREST_WOMEN;
                    break;

                case BOTH:
                    this.personalInfo |= MASK_INTEREST_BOTH;
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Checked in the order MEN, WOMEN, BOTH. For example, 0x60 set through setPersonalInfo reads
     * as WOMEN.
     */
    public final Interest getInterest() {
        return ((this.personalInfo & MASK_INTEREST_MEN) == MASK_INTEREST_MEN) ? Interest.MEN :
                ((this.personalInfo & MASK_INTEREST_WOMEN) == MASK_INTEREST_WOMEN) ? Interest.WOMEN :
                        ((this.personalInfo & MASK_INTEREST_BOTH) == MASK_INTEREST_BOTH) ? Interest.BOTH :
                                null;
    }

    /**
     * Only bit 0x01 changes; the other flags are kept.
     */
    public final void setBlock(boolean isBlocked) {
        this.personalInfo = (isBlocked) ? this.personalInfo | MASK_STATUS_BLOCKED :
                this.personalInfo & ~MASK_STATUS_BLOCKED;
    }

    public final boolean isBlocked() {
        return (this.personalInfo & MASK_STATUS_BLOCKED) == MASK_STATUS_BLOCKED;
    }

    public final Role getRole() {
        return this.role;
    }

    @Override
    public boolean equals(Object newUser)
    {
        // Any null met on the way, such as an unset interest on this side or a missing picture on
        // the other, ends in a caught exception and false. City, match and flags other than
        // interest are not compared.
        if(newUser instanceof User) {
            try {
                return this.id.equals(((User) newUser).getId()) &&
                        this.name.equals(((User) newUser).getName()) &&
                        this.birthDate.equals(((User) newUser).getBirthDate()) &&
                        this.getInterest().equals(((User) newUser).getInterest()) &&
                        this.getPicture(Picture.Type.FACE).equals(((User) newUser).getPicture(Picture.Type.FACE)) &&
                        this.getPicture(Picture.Type.BUST).equals(((User) newUser).getPicture(Picture.Type.BUST)) &&
                        this.getPicture(Picture.Type.BODY).equals(((User)newUser).getPicture(Picture.Type.BODY));
            } catch (NullPointerException | InvalidParameterException ex) {
                Log.i("User", "User null pointer", ex);
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * personalInfo goes to 0, which also drops the owner bit, while the role field keeps its
     * value. The picture map is emptied, so getPictures then returns three nulls.
     */
    public void clear() {
        this.id = null;
        this.name = null;
        this.birthDate = null;
        this.city = null;
        this.match = false;
        this.chatMessage = null;
        this.personalInfo = 0;

        this.myPictures.clear();
    }
}

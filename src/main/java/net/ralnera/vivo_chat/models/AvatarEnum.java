/*
 * Maps each avatar choice to two drawable resource ids, a regular one and a large one. Only
 * DEFAULT uses different drawables for the two; every other constant repeats the same drawable.
 * Stored avatars are resolved by ordinal through getByPosition, so the declaration order below is
 * part of the data.
 */
package net.ralnera.vivo_chat.models;

import net.ralnera.vivo_chat.R;

/**
 * Reordering or inserting constants shifts every ordinal after that point and changes which avatar
 * a stored position resolves to.
 */
public enum AvatarEnum {

    FEMININO_PATRICINHA(R.drawable.avatar_feminino_patricinha_large, R.drawable.avatar_feminino_patricinha_large),
    FEMININO_ESPORTISTA(R.drawable.avatar_feminino_esportista_large, R.drawable.avatar_feminino_esportista_large),
    FEMININO_EXECUTIVA(R.drawable.avatar_feminino_executiva_large, R.drawable.avatar_feminino_executiva_large),
    FEMININO_FUNKEIRA(R.drawable.avatar_feminino_funkeira_large, R.drawable.avatar_feminino_funkeira_large),
    FEMININO_BALADEIRA(R.drawable.avatar_feminino_baladeira_large, R.drawable.avatar_feminino_baladeira_large),
    FEMININO_QUARENTONA(R.drawable.avatar_feminino_quarentona_large, R.drawable.avatar_feminino_quarentona_large),
    FACEBOOK_AVATAR(R.drawable.facebook_avatar, R.drawable.facebook_avatar),
    DEFAULT(R.drawable.ic_avatar_default200, R.drawable.ic_avatar_default_720),
    MASCULINO_BALADEIRO(R.drawable.avatar_masculino_baladeiro_large, R.drawable.avatar_masculino_baladeiro_large),
    MASCULINO_EXECUTIVO(R.drawable.avatar_masculino_executivo_large, R.drawable.avatar_masculino_executivo_large),
    MASCULINO_NERD(R.drawable.avatar_masculino_nerd_large, R.drawable.avatar_masculino_nerd_large),
    MASCULINO_PAGODEIRO(R.drawable.avatar_masculino_pagodeiro_large, R.drawable.avatar_masculino_pagodeiro_large),
    MASCULINO_QUARENTAO(R.drawable.avatar_masculino_quarentao_large, R.drawable.avatar_masculino_quarentao_large),
    MASCULINO_TORCEDOR(R.drawable.avatar_masculino_torcedor_large, R.drawable.avatar_masculino_torcedor_large);

    private int avatarId;
    private int avatarLarge;

    AvatarEnum(int AvatarId, int avatarLarge) {
        this.avatarId = AvatarId;
        this.avatarLarge = avatarLarge;
    }

    /**
     * Scans values() for a matching ordinal, so 0 gives FEMININO_PATRICINHA and 7 gives DEFAULT.
     * Any position outside 0 to 13, such as -1 or 14, falls back to MASCULINO_BALADEIRO instead of
     * throwing.
     */
    public static AvatarEnum getByPosition(int position) {
        for (AvatarEnum av : values()) {
            if (av.ordinal() == position) return av;
        }
        return MASCULINO_BALADEIRO;
    }

    public int getAvatarId() {
        return avatarId;
    }

    public int getAvatarLarge() {
        return avatarLarge;
    }
}

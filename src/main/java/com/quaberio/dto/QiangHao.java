package com.quaberio.dto;

/** One gift-code batch (抢号); rows show it like an open-server entry. */
public class QiangHao extends KaiFuMessage {
}

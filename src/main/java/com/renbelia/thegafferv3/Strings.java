/*
 * Holds five native texts for each of four languages and picks one fixed set at runtime. of takes
 * a language code, falls back to the system language when the code is null or empty, and maps it
 * to Arabic, Spanish or French, or to English for any other code. NoticeReceiver passes the stored
 * "lang" preference and reads noticeChannel.
 */
package com.renbelia.thegafferv3;

import java.util.Locale;

/**
 * The native UI strings in four languages: the update-required screen and the notice channel
 * name. The stored app language decides, else the system language.
 */
final class Strings {
    final String noticeChannel;
    final String exportFailed;
    final String updateRequiredTitle;
    final String updateRequiredBody;
    final String updateRequiredButton;

    /**
     * The constructor is private, so the four constants below are the only instances.
     */
    private Strings(String noticeChannel, String exportFailed, String updateRequiredTitle,
                    String updateRequiredBody, String updateRequiredButton) {
        this.noticeChannel = noticeChannel;
        this.exportFailed = exportFailed;
        this.updateRequiredTitle = updateRequiredTitle;
        this.updateRequiredBody = updateRequiredBody;
        this.updateRequiredButton = updateRequiredButton;
    }

    static final Strings EN = new Strings(
        "Match day reminders",
        "Save export failed. Try again.",
        "Update needed",
        "This version of The Gaffer V3 is too old to keep playing. Update to the latest version; your saves stay on this phone.",
        "Update");
    static final Strings ES = new Strings(
        "Recordatorios de partido",
        "No se pudo exportar la partida. Inténtalo de nuevo.",
        "Actualización necesaria",
        "Esta versión de The Gaffer V3 es demasiado antigua para seguir jugando. Actualiza a la última versión; tus partidas se quedan en este teléfono.",
        "Actualizar");
    static final Strings FR = new Strings(
        "Rappels de match",
        "L’exportation de la sauvegarde a échoué. Réessayez.",
        "Mise à jour nécessaire",
        "Cette version de The Gaffer V3 est trop ancienne pour continuer à jouer. Installez la dernière version ; vos sauvegardes restent sur ce téléphone.",
        "Mettre à jour");
    static final Strings AR = new Strings(
        "تذكير بالماتشات",
        "تصدير الحفظ فشل. جرّب تاني.",
        "لازم تحدّث",
        "النسخة دي من The Gaffer V3 قديمة ومينفعش تكمّل بيها. حدّث لآخر نسخة، وحفظاتك هتفضل على الموبايل.",
        "حدّث");

    /** The given app language, else the system language; English when unsupported. */
    static Strings of(String lang) {
        // Empty means no app language was chosen, so the system language decides.
        if (lang == null || lang.isEmpty()) {
            lang = Locale.getDefault().getLanguage();
        }
        // Codes must match exactly, so "pt" or "es-ES" both give EN.
        return "ar".equals(lang) ? AR : "es".equals(lang) ? ES : "fr".equals(lang) ? FR : EN;
    }
}

package renvotor.core.loaders;

/**
 * Одна версія завантажувача чи збірка ядра у списку вибору.
 *
 * @param id          те, що передається в Loaders.install і зберігається як loaderVersion
 *                    (для Forge повна координата, для ядер номер збірки без "#")
 * @param label       коротший підпис для людей
 * @param stable      стабільний канал
 * @param recommended рекомендована (позначка в списку)
 */
public record LoaderVersion(String id, String label, boolean stable, boolean recommended) {

    /** Головний текст рядка списку: підпис, а без нього id. */
    public String display() {
        return label == null || label.isBlank() ? id : label;
    }
}
